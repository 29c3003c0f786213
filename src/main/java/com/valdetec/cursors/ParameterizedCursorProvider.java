package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;

/**
 * Deliberately not a CursorProvider, so CursorUtil's overloads stay apart.
 */
public interface ParameterizedCursorProvider {

	public Cursor getCursor(ContentResolver contentResolver, String selection, String... parameters);

}
