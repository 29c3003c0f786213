/*
 * Base content provider that gets its database helper from a subclass factory and gives subclasses
 * an insert helper. onCreate builds the helper, and getDbHelper builds it on first use if it is
 * still null. insert writes a row and notifies observers of that row's URI.
 */
package com.valdetec.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class ContentProviderBase extends ContentProvider {

    DatabaseHelper dbHelper;

    protected abstract DatabaseHelper createDatabaseHelper();

    protected DatabaseHelper getDbHelper() {
        return dbHelper != null ? dbHelper : (dbHelper = createDatabaseHelper());
    }

    @Override
    public boolean onCreate() {
        dbHelper = createDatabaseHelper();

        // Returning false reports that the provider did not start, which happens when the subclass
        // factory gives null.
        return dbHelper != null;
    }

    /**
     * Inserts a set of values into the given table and notifies observers of the new row.
     */
    protected Uri insert(Uri uri, String table, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(table, null, values);

        // A failed SQLiteDatabase.insert returns -1, and any id that is not positive ends in the
        // SQLException below.
        if (id > 0) {

            Uri contentUri = ContentUris.withAppendedId(uri, id);
            // Observers of the new row URI are notified, with no observer excluded and false
            // passed as the sync flag.
            getContext().getContentResolver().notifyChange(contentUri, null, false);

            return contentUri;
        }
        throw new SQLException("Failed to insert row into: " + uri);
    }


}
