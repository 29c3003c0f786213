package com.valdetec.devicecarbon.signatures.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

/**
 * Used when we're querying the local sms history
 */
public class MinimalLocalCarbonSignatureRowMapper implements RowMapper<CarbonSignature> {

    /**
     * Two shared instances that differ only in the type tag stamped on each result.
     */
    private static MinimalLocalCarbonSignatureRowMapper smsInstance = null;
    private static MinimalLocalCarbonSignatureRowMapper mmsInstance = null;
    String type;

    @Override
    public CarbonSignature mapRow(Cursor cursor) {
        CarbonSignature signature = new CarbonSignature();
        // The platform message _id becomes messageId; id and direction stay unset.
        signature.messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        signature.threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
        signature.read = cursor.getInt(cursor.getColumnIndex("read"));
        signature.date = cursor.getLong(cursor.getColumnIndex("date"));
        signature.type = this.type;

        return signature;
    }

    public static RowMapper<CarbonSignature> getMmsInstance() {
        if (mmsInstance == null) {
            mmsInstance = new MinimalLocalCarbonSignatureRowMapper();
            // type is set right after construction, before the instance is first returned.
            mmsInstance.type = "mms";
        }
        return mmsInstance;
    }

    public static RowMapper<CarbonSignature> getSmsInstance() {
        if(smsInstance == null) {
            smsInstance = new MinimalLocalCarbonSignatureRowMapper();
            smsInstance.type = "sms";
        }
        return smsInstance;
    }
}
