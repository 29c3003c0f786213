package com.valdetec.devicecarbon.signatures;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valdetec.devicecarbon.signatures.CarbonSignature.CarbonSignatureColumns;

/**
 * The carbon_signatures provider; its canonical name is the authority. The sort order is passed
 * on as it is, so callers may append LIMIT to it. A duplicate (type, msg_id) makes insert throw
 * SQLiteConstraintException.
 */
public class CarbonSignatureContentProvider extends CarbonSignatureContentProviderBase {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(CarbonSignatureColumns.TABLE);

		switch (URI_MATCHER.match(uri)) {
			case CARBON_SIGNATURES:
				qb.setProjectionMap(CarbonSignatureColumns.PROJECTION_MAP);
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
			case CARBON_SIGNATURES:
				return CarbonSignatureColumns.CONTENT_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != CARBON_SIGNATURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insertOrThrow(CarbonSignatureColumns.TABLE, null, values);

		Uri returnedUri = ContentUris.withAppendedId(CarbonSignatureColumns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(returnedUri, null, false);
		return returnedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != CARBON_SIGNATURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int result = dbHelper.getWritableDatabase().delete(CarbonSignatureColumns.TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null, false);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != CARBON_SIGNATURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int result = dbHelper.getWritableDatabase().update(CarbonSignatureColumns.TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null, false);
		return result;
	}
}
