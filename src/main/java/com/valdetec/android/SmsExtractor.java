/*
 * Turns SMS broadcast intents into platform SmsMessage objects and, for debugging, logs one row of
 * the system SMS content provider; both methods are static and stateless.
 */
package com.valdetec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsExtractor {

	private static final int PHONE_TYPE_CDMA = 2;
	private static final Logger logger = LoggerFactory.getLogger(SmsExtractor.class);

	/**
	 * Returns null, not an empty array, when the intent has no extras or no "pdus" extra, so
	 * callers must check for null; otherwise there is one message per PDU, in the order received.
	 */
	public static SmsMessage[] extractMessagesFromIntent(Intent intent) {
		SmsMessage[] msgs = null;

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Get the array of RAW sms messages elements...
			Object pdu = bundle.get("pdus");

			if (pdu != null) {
				// Fill the msgs array with messages...
				Object[] pdus;
				
				if (pdu instanceof Object[]) {
					// should always come in here
					pdus = (Object[]) bundle.get("pdus");
				} else {
					// A single value that is not an array is wrapped, so one PDU still yields a
					// one-element result.
					pdus = new Object[]{pdu};
				}

				msgs = new SmsMessage[pdus.length];

				for (int i = 0; i < msgs.length; i++) {
					// Each PDU element must be a byte array, or the cast throws
					// ClassCastException.
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
			}
		}
		
		return msgs;
	}

	public static void dumpMessageToLog(Context context, long id) {
		// get a content resolver to talk to the system
		ContentResolver resolver = context.getContentResolver();

		// useful constants
		Uri uriSMSURI = Uri.parse("content://sms");
		String[] colsWeWant = new String[] {
				"protocol",
				"_id",
				"body",
				"address",
				"date",
				"thread_id",
				"status",
				"type",
				"read"
		};

		// run the query
		Cursor cur = resolver.query(uriSMSURI, colsWeWant, "_id=?", new String[] {String.valueOf(id)}, null);

		// The id is passed as a bound selection argument; a null cursor means the provider gave
		// nothing to read.
		if (cur == null) {
			logger.debug("Could not dump to log, cursor null");
		} else {

			// Only the first row is read, and the cursor is closed on both the not-found and the
			// logged path.
			if (cur.moveToNext() == false) {
				// couldn't find it?
				logger.debug("Could not dump to log, not found.");
				cur.close();
				return;
			}

			logger.debug(String.format("Msg row update. _id:%s, address:%s, date:%s, protocol:%s, read:%s, status:%s, type:%s, body:%s",
					cur.getString(cur.getColumnIndex("_id")),
					cur.getString(cur.getColumnIndex("address")),
					cur.getString(cur.getColumnIndex("date")),
					cur.getString(cur.getColumnIndex("protocol")),
					cur.getString(cur.getColumnIndex("read")),
					cur.getString(cur.getColumnIndex("status")),
					cur.getString(cur.getColumnIndex("type")),
					cur.getString(cur.getColumnIndex("body"))
			));
			cur.close();
		}
	}
}
