/*
 * Supplies cursors over the carbon settings content URI with a fixed projection and newest-first
 * order, passing each selection and its arguments on to ParameterizedCursorProviderBase. Callers
 * that need no custom projection share one lazily built instance.
 */
package com.valdetec.devicecarbon.settings.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.ParameterizedCursorProviderBase;
import com.valdetec.devicecarbon.settings.CarbonSettings;

public class CarbonSettingsParameterizedCursorProvider extends ParameterizedCursorProviderBase {

	public static final String SELECT_ALL = "";
	public static final String DEFAULT_SORT_ORDER = "_id DESC";
	public static String[] PROJECTION = CarbonSettings.CarbonSettingsColumns.PROJECTION_ARRAY;
	public static Uri URI = CarbonSettings.CarbonSettingsColumns.CONTENT_URI;
	/**
	 * Formats to "key=?", so the key is sent as a bound argument rather than as text inside the
	 * SQL.
	 */
	public static final String SELECTION_BY_KEY = String.format("%s=?", "key");
	static CarbonSettingsParameterizedCursorProvider instance = null;

	public CarbonSettingsParameterizedCursorProvider(){
		super(URI, PROJECTION, DEFAULT_SORT_ORDER);
	}
	public CarbonSettingsParameterizedCursorProvider(String[] projection){
		super(URI, projection, DEFAULT_SORT_ORDER);
	}
	
	public Cursor getCursorByKey(ContentResolver cr, String key){
		// String.valueOf turns a null key into the text "null".
		return super.getCursor(cr, SELECTION_BY_KEY, String.valueOf(key));
	}
		
	public Cursor getCursorBySelectAll(ContentResolver cr){
		return super.getCursor(cr, SELECT_ALL);
	}
	
	/**
	 * Built on the first call with the default projection; every later call returns that same
	 * object.
	 */
	public static CarbonSettingsParameterizedCursorProvider getInstance(){
		if (instance == null)
			instance = new CarbonSettingsParameterizedCursorProvider();
		
		return instance;
	}	
}
