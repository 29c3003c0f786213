package com.valdetec.cursors;

/**
 * Independent of PreparedQuery and CursorProvider, so CursorUtil.mapList(resolver, query, null)
 * resolves to the parameterized overload.
 */
public interface ParameterizedPreparedQuery<T> {

	public ParameterizedCursorProvider getCursorProvider();

	public RowMapper<T> getRowMapper();

}
