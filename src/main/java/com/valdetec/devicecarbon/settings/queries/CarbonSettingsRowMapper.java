/*
 * Turns the current row of a settings cursor into a new CarbonSettings object, through a shared
 * mapper that is created lazily.
 */
package com.valdetec.devicecarbon.settings.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.settings.CarbonSettings;

public class CarbonSettingsRowMapper implements RowMapper<CarbonSettings>{
	public static String[] PROJECTION = CarbonSettings.CarbonSettingsColumns.PROJECTION_ARRAY;
	public static CarbonSettingsRowMapper instance = null;
	
	/**
	 * Columns are looked up by name, so the cursor must contain _id, key and value, in any order;
	 * it is read at its current position and is not moved.
	 */
	public CarbonSettings mapRow(Cursor cursor){
		CarbonSettings carbonSettings = new CarbonSettings();

		carbonSettings.id = cursor.getInt(cursor.getColumnIndex("_id"));
		carbonSettings.key = cursor.getString(cursor.getColumnIndex("key"));
		carbonSettings.value = cursor.getString(cursor.getColumnIndex("value"));
		
		return carbonSettings;
	}
	
	public static CarbonSettingsRowMapper getInstance(){
		if (instance == null)
			instance = new CarbonSettingsRowMapper();
		
		return instance;
	}	
}
