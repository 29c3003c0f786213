/*
 * Turns one row of a reliable delivery request cursor into a ReliableDeliveryRequest by looking up
 * each column by name, so it works with any projection that contains those columns. One shared
 * instance is created lazily and handed to the prepared query class.
 */
package com.valdetec.reliabledelivery.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;

import java.util.Date;

public class ReliableDeliveryRequestRowMapper implements RowMapper<ReliableDeliveryRequest> {

    public static String[] PROJECTION = ReliableDeliveryRequestColumns.PROJECTION_ARRAY;

    public static ReliableDeliveryRequestRowMapper instance = null;

    @Override
    public ReliableDeliveryRequest mapRow(Cursor cursor) {
        final ReliableDeliveryRequest deliveryRequest;

        deliveryRequest = new ReliableDeliveryRequest();

        deliveryRequest.id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Priority is narrowed to a byte, so stored values outside -128..127 wrap, for example 200
        // becomes -56.
        deliveryRequest.priority = (byte)cursor.getInt(cursor.getColumnIndex("priority"));
        deliveryRequest.strategy = cursor.getString(cursor.getColumnIndex("strategy"));
        deliveryRequest.payload = cursor.getBlob(cursor.getColumnIndex("payload"));
        // retrying is true only when the stored value is exactly 1; any other number reads as
        // false.
        deliveryRequest.retrying = (1 == cursor.getShort(cursor.getColumnIndex("retrying")));
        // A stored lastRetry of 0, as written by updates with no last retry, becomes a Date at the
        // epoch rather than null.
        deliveryRequest.lastRetry = new Date(cursor.getLong(cursor.getColumnIndex("lastRetry")));
        deliveryRequest.dateCreated = new Date(cursor.getLong(cursor.getColumnIndex("date_created")));

        Long expireDate = cursor.getLong(cursor.getColumnIndex("expiration_date"));
        // A stored 0 is read as no expiration date.
        deliveryRequest.expirationDate = (expireDate == null || expireDate == 0)
                ? null
                : new Date(expireDate);
        deliveryRequest.successUri = cursor.getString(cursor.getColumnIndex("success_uri"));
        deliveryRequest.failureUri = cursor.getString(cursor.getColumnIndex("failure_uri"));

        return deliveryRequest;
    }

    public static ReliableDeliveryRequestRowMapper getInstance() {

        if (instance == null) {
            instance = new ReliableDeliveryRequestRowMapper();
        }

        return instance;
    }
}
