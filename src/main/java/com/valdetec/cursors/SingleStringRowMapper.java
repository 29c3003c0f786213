/*
 * Maps the current cursor row to the string in its first column.
 */
package com.valdetec.cursors;

import android.database.Cursor;

public class SingleStringRowMapper implements RowMapper<String> {

	// Shared instance, created on first use.
	public static SingleStringRowMapper instance = null;
	
	@Override
	public String mapRow(Cursor cursor) {		
		return cursor.getString(0);
	}

	/**
	 * Returns the same object on later calls, unless the public field has been reassigned.
	 */
	public static SingleStringRowMapper getInstance() {
		
		if(instance == null) {
			instance = new SingleStringRowMapper();
		}
		
		return instance;
	}

}
