package com.valdetec.devicecarbon.signatures.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

/**
 * Maps a full carbon signature row; the cursor must carry every column in PROJECTION.
 */
public class CarbonSignatureRowMapper implements RowMapper<CarbonSignature> {

    public static String[] PROJECTION = CarbonSignature.CarbonSignatureColumns.PROJECTION_ARRAY;
    public static CarbonSignatureRowMapper instance = null;

    @Override
    public CarbonSignature mapRow(Cursor cursor) {
        CarbonSignature message = new CarbonSignature();

        // getColumnIndex returns -1 for a column missing from the projection, so a cursor with a
        // narrower projection cannot use this mapper.
        message.id = cursor.getInt(cursor.getColumnIndex("_id"));
        message.handsetKey = cursor.getString(cursor.getColumnIndex("handset_key"));
        message.type = cursor.getString(cursor.getColumnIndex("type"));
        message.read = cursor.getInt(cursor.getColumnIndex("read"));
        message.date = cursor.getLong(cursor.getColumnIndex("date"));
        message.messageId = cursor.getInt(cursor.getColumnIndex("msg_id"));
        message.threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
        message.body = cursor.getString(cursor.getColumnIndex("body"));
        message.friendHandset = cursor.getString(cursor.getColumnIndex("friend_handset"));
        message.direction = cursor.getInt(cursor.getColumnIndex("direction"));

        return message;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static CarbonSignatureRowMapper getInstance() {
        if (instance == null) {
            instance = new CarbonSignatureRowMapper();
        }
        return instance;
    }
}
