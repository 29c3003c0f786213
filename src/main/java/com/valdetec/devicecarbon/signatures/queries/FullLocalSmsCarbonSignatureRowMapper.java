package com.valdetec.devicecarbon.signatures.queries;

import android.database.Cursor;
import android.provider.Telephony;

import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

/**
 * Used when we're querying the local sms history to support our carbon implementation.
 */
public class FullLocalSmsCarbonSignatureRowMapper implements RowMapper<CarbonSignature> {

    public static String[] PROJECTION = FullLocalSmsParameterizedCursorProvider.PROJECTION;
    public static RowMapper<CarbonSignature> instance = null;

    @Override
    public CarbonSignature mapRow(Cursor cursor) {
        CarbonSignature signature = new CarbonSignature();

        signature.type = "sms";

        // The platform type column decides direction: inbox gives 1, and every other type (sent,
        // outbox, draft and the rest) gives 0.
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        if (type == Telephony.Sms.Inbox.MESSAGE_TYPE_INBOX) {
            signature.direction = 1;
        } else {
            signature.direction = 0;
        }
        // The platform _id becomes messageId; id keeps its default because these rows come from
        // the SMS store.
        signature.messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        signature.date = cursor.getLong(cursor.getColumnIndex("date"));
        signature.read = cursor.getInt(cursor.getColumnIndex("read"));
        signature.threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
        signature.friendHandset = cursor.getString(cursor.getColumnIndex("address"));
        signature.body = cursor.getString(cursor.getColumnIndex("body"));

        return signature;
    }

    public static RowMapper<CarbonSignature> getInstance() {
        if (instance == null) {
            instance = new FullLocalSmsCarbonSignatureRowMapper();
        }
        return instance;
    }

}
