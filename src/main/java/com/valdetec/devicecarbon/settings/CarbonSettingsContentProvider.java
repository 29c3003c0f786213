package com.valdetec.devicecarbon.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valdetec.devicecarbon.settings.CarbonSettings.CarbonSettingsColumns;

/**
 * The carbon_settings provider; its canonical name is the authority. The sort order is passed on
 * as it is, so callers may append LIMIT to it. A duplicate key makes insert throw.
 */
public class CarbonSettingsContentProvider extends CarbonSettingsContentProviderBase {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CarbonSettingsColumns.TABLE);

        switch (URI_MATCHER.match(uri)) {
            case CARBON_SETTINGS:
                qb.setProjectionMap(CarbonSettingsColumns.PROJECTION_MAP);
                break;
            case COUNT_BY:
                projection = new String[]{"count(*)"};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CARBON_SETTINGS:
                return CarbonSettingsColumns.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != CARBON_SETTINGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(CarbonSettingsColumns.TABLE, null, values);

        Uri returnedUri = ContentUris.withAppendedId(CarbonSettingsColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(returnedUri, null, false);
        return returnedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CARBON_SETTINGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int result = dbHelper.getWritableDatabase().delete(CarbonSettingsColumns.TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CARBON_SETTINGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int result = dbHelper.getWritableDatabase().update(CarbonSettingsColumns.TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }
}
