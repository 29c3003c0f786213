package com.valdetec.cursors;

import android.database.Cursor;

/**
 * Maps the cursor's current row. It must not move the cursor: CursorUtil moves and closes it.
 */
public interface RowMapper<T> {

	public T mapRow(Cursor cursor);

}
