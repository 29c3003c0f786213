/*
 * Serves cache rows from one SQLite table through Android's content provider interface. Every
 * operation first matches the URI against the single registered path, authority plus table name,
 * and rejects anything else with IllegalArgumentException. Writes use the helper's writable
 * database and then notify the content resolver. Queries set the request URI as the cursor's
 * notification URI, so observers see later writes. The nested helper opens the database file and
 * builds or rebuilds the table.
 */
package com.valdetec.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheContentProvider extends ContentProvider {

    public static final int DB_VERSION = 1;
    /**
     * Resolves to cache_1.db; because the version is part of the file name, raising DB_VERSION
     * opens a new file rather than upgrading the old one.
     */
    public static final String DB_NAME = "cache_" + DB_VERSION + ".db";

    private static final Logger logger = LoggerFactory.getLogger(CacheContentProvider.class);

    /*
     * URI Mapping Constants.
     */
    static final int CACHES = 4;

    static final UriMatcher URI_MATCHER;
    /**
     * Table creation in the helper runs only while this is false.
     */
    static boolean init = false;

    static {
        // Create and initialize URI matcher.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(CacheEntryManager.CacheEntries.AUTHORITY, CacheEntryManager.CacheEntries.TABLE, CACHES);
    }

    // Database helper class.
    DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Only the helper is built here; SQLiteOpenHelper opens the database on the first read or
        // write.
        return dbHelper != null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case CACHES:
                int result = db.delete(CacheEntryManager.CacheEntries.TABLE, selection, selectionArgs);
                // Notifies even when no rows were deleted.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return result;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CACHES:
                return CacheEntryManager.CacheEntries.CONTENT_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (URI_MATCHER.match(uri) != CACHES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // Works on a copy so the caller's values are not changed; null becomes an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The key column as null column hack lets an empty value set still insert a row, with a
        // null key.
        long rowId = db.insert(CacheEntryManager.CacheEntries.TABLE, CacheEntryManager.CacheEntries.KEY, values);

        Uri returnedUri = null;
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert returns null and sends
        // no notification.
        if (rowId > 0) {
            returnedUri = ContentUris.withAppendedId(CacheEntryManager.CacheEntries.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(returnedUri, null, false);
        }
        return returnedUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;

        switch (URI_MATCHER.match(uri)) {
            case CACHES:
                qb.setTables(CacheEntryManager.CacheEntries.TABLE);
                // Requested columns are translated through the projection map, and a column
                // outside the map is rejected.
                qb.setProjectionMap(CacheEntryManager.CacheEntries.PROJECTION_MAP);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Lets this cursor observe the notifyChange calls made by insert, update and
                // delete.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;

        switch (URI_MATCHER.match(uri)) {
            case CACHES:
                // Returns the number of rows changed; the notification below is sent even when it
                // is zero.
                result = db.update(CacheEntryManager.CacheEntries.TABLE, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (!init) {
                try {
                    createCachesTable(db);
                } catch (SQLiteException ex) {
                    logger.error("Error creating database", ex);
                    // Rethrown after logging so opening the database fails instead of continuing
                    // without the table.
                    throw ex;
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy all old data");
            // Drops the table before recreating it, so every cached row is lost whatever the two
            // version numbers are.
            upgradeCacheTable(db, oldVersion, newVersion);
            onCreate(db);
        }

        private void createCachesTable(SQLiteDatabase db) {
            StringBuilder query = new StringBuilder();
            // IF NOT EXISTS lets the statement run again without error when the table already
            // exists.
            query.append("CREATE TABLE IF NOT EXISTS ").append(CacheEntryManager.CacheEntries.TABLE).append(" (");
            query.append(CacheEntryManager.CacheEntries.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            query.append(CacheEntryManager.CacheEntries.KEY).append(" VARCHAR(255),");
            query.append(CacheEntryManager.CacheEntries.DATA).append(" BLOB,");
            query.append(CacheEntryManager.CacheEntries.EXPIRES).append(" LONG DEFAULT -1,");
            query.append(CacheEntryManager.CacheEntries.TAG).append(" VARCHAR(255)");
            query.append(");");
            db.execSQL(query.toString());

        }

        private void upgradeCacheTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + CacheEntryManager.CacheEntries.TABLE);
        }
    }
}
