/*
 * Maps the current cursor row to one Integer. A column name that passes StringUtil.exists is
 * looked up by name; otherwise the first column is read. getInstance returns one shared mapper
 * created with a null name.
 */
package com.valdetec.cursors;

import android.database.Cursor;

import com.valdetec.util.StringUtil;

public class SingleIntRowMapper implements RowMapper<Integer> {

	private final static SingleIntRowMapper INSTANCE = new SingleIntRowMapper(null);
	
	private final String columnName;
	
	public SingleIntRowMapper(String columnName) {
		this.columnName = columnName;
	}
	
	@Override
	public Integer mapRow(Cursor cursor) {
		if (StringUtil.exists(columnName)) {
			return cursor.getInt(cursor.getColumnIndex(columnName));
		}
		
		return cursor.getInt(0);
	}
	
	public static SingleIntRowMapper getInstance() {
		return INSTANCE;
	}

}
