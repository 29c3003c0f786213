package com.valdetec.reliabledelivery;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;

/**
 * The reliable_delivery_request provider; its canonical name is the authority. It must run in the
 * app process, since callers cast getLocalContentProvider() to call recreateTable(). The sort
 * order is passed on as it is, so callers may append LIMIT to it. SQL errors are thrown.
 */
public class ReliableDeliveryRequestContentProvider extends ReliableDeliveryRequestContentProviderBase {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ReliableDeliveryRequestColumns.TABLE);

        switch (URI_MATCHER.match(uri)) {
            case RELIABLE_DELIVERY_REQUEST:
                qb.setProjectionMap(ReliableDeliveryRequestColumns.PROJECTION_MAP);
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
            case RELIABLE_DELIVERY_REQUEST:
                return ReliableDeliveryRequestColumns.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != RELIABLE_DELIVERY_REQUEST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(ReliableDeliveryRequestColumns.TABLE, null, values);

        Uri returnedUri = ContentUris.withAppendedId(ReliableDeliveryRequestColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(returnedUri, null, false);
        return returnedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != RELIABLE_DELIVERY_REQUEST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int result = dbHelper.getWritableDatabase().delete(ReliableDeliveryRequestColumns.TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != RELIABLE_DELIVERY_REQUEST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int result = dbHelper.getWritableDatabase().update(ReliableDeliveryRequestColumns.TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }
}
