package com.valdetec.devicecarbon.signatures.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

/**
 * Maps only _id, msg_id, type and read; every other field keeps its default.
 */
public class MinimalCarbonSignatureRowMapper implements RowMapper<CarbonSignature> {

    /**
     * Must stay in step with mapRow: each column read there has to be listed here.
     */
    public static String[] PROJECTION = new String[]{
            "_id",
            "msg_id",
            "type",
            "read"
    };
    private static RowMapper<CarbonSignature> instance = null;

    @Override
    public CarbonSignature mapRow(final Cursor cursor) {
        final CarbonSignature carbonSignature = new CarbonSignature();

        carbonSignature.id = cursor.getInt(cursor.getColumnIndex("_id"));
        carbonSignature.messageId = cursor.getInt(cursor.getColumnIndex("msg_id"));
        carbonSignature.type = cursor.getString(cursor.getColumnIndex("type"));
        carbonSignature.read = cursor.getInt(cursor.getColumnIndex("read"));

        return carbonSignature;
    }

    public static RowMapper<CarbonSignature> getInstance() {
        if (instance == null) {
            instance = new MinimalCarbonSignatureRowMapper();
        }
        return instance;
    }
}
