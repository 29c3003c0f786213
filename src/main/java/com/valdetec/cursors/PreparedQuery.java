package com.valdetec.cursors;

public interface PreparedQuery<T> {

	public CursorProvider getCursorProvider();

	public RowMapper<T> getRowMapper();

}
