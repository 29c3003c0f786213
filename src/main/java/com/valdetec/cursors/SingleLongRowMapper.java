/*
 * Maps the current cursor row to the long in its first column. getInstance returns one shared
 * mapper that is created eagerly.
 */
package com.valdetec.cursors;

import android.database.Cursor;

public class SingleLongRowMapper implements RowMapper<Long> {

	private final static SingleLongRowMapper INSTANCE = new SingleLongRowMapper();
	
	@Override
	public Long mapRow(Cursor cursor) {
		return cursor.getLong(0);
	}
	
	public static SingleLongRowMapper getInstance() {
		return INSTANCE;
	}

}
