/*
 * Cursor adapter whose row views come from a factory instead of a layout resource. The superclass
 * gets layout id 0, and the factory's ids become the target views for the projected columns.
 */
package com.valdetec.devicecarbon.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

final class CustomSimpleCursorAdapter extends SimpleCursorAdapter {

	/**
	 * getIds must return the same ids, in projection order, that the views from getRowView carry.
	 */
	public interface IRowViewFactory{
		public View getRowView();
		public int[] getIds();
	}
	
	private final IRowViewFactory factory;
	
	
	public CustomSimpleCursorAdapter(Context context, IRowViewFactory factory, Cursor c, String[] projection) {
		super(context, 0, c, projection, factory.getIds());
		this.factory = factory;
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
        return factory.getRowView();
    }
	
	@Override
	public View newDropDownView(Context context, Cursor cur, ViewGroup parent) {
		return factory.getRowView();
	}

}
