/*
 * Builds ContentResolver queries against one fixed URI, keeping a default projection, selection,
 * selection arguments and sort order set at construction. Each getCursor overload fills whatever
 * it is not given from these fields and delegates to the five-argument form, which is the only one
 * that calls query.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public abstract class CursorProviderBase implements CursorProvider {

	protected Uri uri;
	protected String[] projection;
	protected String selection;
	protected String[] parameters;
	/**
	 * Null leaves the ordering to the content provider's default.
	 */
	protected String sortOrder = null;
	
	public CursorProviderBase(Uri uri, String[] projection) {
        this(uri, projection, null);
    }
	
	public CursorProviderBase(Uri uri, String[] projection, String selection) {
        this(uri, projection, selection, null);
    }
	
	public CursorProviderBase(Uri uri, String[] projection, String selection, String[] parameters) {
        this(uri, projection, selection, parameters, null);
	}
	
	public CursorProviderBase(Uri uri, String[] projection, String selection, String[] parameters, String sortOrder) {
		this.selection = selection;
		this.parameters = parameters;
		this.uri = uri;
		this.projection = projection;
		this.sortOrder = sortOrder;
	}
	
	@Override
	public Cursor getCursor(ContentResolver contentResolver) {
		return getCursor(contentResolver, this.projection, this.selection, this.parameters, this.sortOrder);
	}
	
	/**
	 * Replaces only the selection and its arguments. The projection and sort order still come from
	 * the fields.
	 */
	public Cursor getCursor(ContentResolver contentResolver, String selection, String[] parameters) {
		return getCursor(contentResolver,
				this.projection, 
				selection, 
				parameters, 
				this.sortOrder);
	}
	
	public Cursor getCursor(ContentResolver contentResolver, String[] projection, String selection, String[] parameters) {
		return getCursor(contentResolver, 
				projection, 
				selection, 
				parameters, 
				this.sortOrder);
	}
	
	/**
	 * The uri field is always used. Every other argument, including a null one, is passed through
	 * as given rather than falling back to the fields.
	 */
	public Cursor getCursor(ContentResolver contentResolver, String[] projection, String selection, String[] parameters, String sortOrder) {
		return contentResolver.query(
				this.uri, 
				projection, 
				selection, 
				parameters, 
                sortOrder
        );
	}
	
}
