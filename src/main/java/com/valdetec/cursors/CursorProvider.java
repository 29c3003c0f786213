package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;

public interface CursorProvider {

	public Cursor getCursor(ContentResolver contentResolver);

}
