/*
 * A row mapper that also opens its own cursor, without a resolver.
 */
package com.valdetec.cursors;

import android.database.Cursor;

public interface SimpleQuery<T> extends RowMapper<T> {

	public Cursor getCursor();
	
}
