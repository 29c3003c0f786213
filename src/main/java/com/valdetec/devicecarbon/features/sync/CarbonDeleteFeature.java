package com.valdetec.devicecarbon.features.sync;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes local SMS/MMS rows for each CarbonDescriptor published on /carbon/delete.
 */
public class CarbonDeleteFeature extends Feature<AndroidConfiguration> implements Callback {

	private static final Logger LOGGER = LoggerFactory.getLogger(CarbonDeleteFeature.class);

	private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	private static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
	@Inject
	Application application;

	private static final String SORT_DATE_DESC = "date DESC";
	private static final String MSG_ID_COL = "_id";
	private static final String MSG_BODY_COL = "body";
	private static final String MSG_LOCKED_COL = "locked";

	@Override
	protected void onInit() {
		subscribe("/carbon/delete", this);
	}

	@Override
	public void notify(String topic, EventData eventData) throws Exception {
		List<CarbonDescriptor> carbonDescriptors = EventDataUtil.getList(CarbonDescriptor.class, eventData);

		// A null or empty list is ignored.
		if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) return;

		for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
			int deleteCount = deleteMessage(application, carbonDescriptor);
			LOGGER.debug("We deleted " + deleteCount + " messages with carbonDescriptor: " + carbonDescriptor);
		}
	}


	/**
	 * remove a local message given a carbonDescriptor (if we know it)
	 * @param context
	 * @param carbonDescriptor
	 * @return the number of deleted messages
	 */
	private static int deleteMessage(Context context, CarbonDescriptor carbonDescriptor) {
		LOGGER.debug("Request to delete message by carbonDescriptor: " + carbonDescriptor.getHandsetKey());
		// Uses recorded signatures (local message id and type) first. It falls back to matching by
		// body only when there are none.
		List<CarbonSignature> theKeys = CarbonSignatureDataProvider.listByCarbonDescriptor(context, carbonDescriptor);

		if (CollectionUtil.isNullOrEmpty(theKeys)) {
			LOGGER.warn("No carbonSignatures we're found, this could be an error state. Let's fallback to the old method.");
			return deleteMessageFallback(context, carbonDescriptor);
		}

		LOGGER.debug("Found some results, going to delete them. " + theKeys.size());

		int successfulDeleteCount = 0;

		for (CarbonSignature carbonSignature : theKeys) {
			// Only a type of "mms", ignoring case, uses the MMS provider. Any other type is
			// deleted as SMS.
			if (StringUtil.equalsIgnoreCase("mms", carbonSignature.type)) {
				successfulDeleteCount += deleteMmsMessage(context, carbonSignature.messageId);
			} else {
				successfulDeleteCount += deleteSmsMessage(context, carbonSignature.messageId);
			}

			// The signature is removed even when the delete returned 0 (locked or failed), so that
			// message is not tried again this way.
			CarbonSignatureDataProvider.remove(context, carbonSignature);
		}

		LOGGER.debug("Deleted this many records: " + successfulDeleteCount);

		return successfulDeleteCount;
	}

	/**
	 * delete the message by matching the body
	 * @param context
	 * @param carbonDescriptor
	 * @return
	 */
	private static int deleteMessageFallback(Context context, CarbonDescriptor carbonDescriptor) {
		int deleteCount = 0;
		Cursor cursor = getMessagesByCarbonDescriptor(context, carbonDescriptor);

		// Null means the query failed or matched nothing.
		if (cursor == null || cursor.isClosed()) return deleteCount;

		try {
			// Rows come newest first (date DESC), so the newest matching inbox message is the one
			// deleted.
			while (cursor.moveToNext()) {
				// Column indexes follow the projection: 0 is _id, 1 is body.
				long messageId = cursor.getLong(0);
				String body = cursor.getString(1);

				// Delete only the first message whose body starts with the descriptor's body
				if (body.startsWith(carbonDescriptor.getBody())) {
					deleteCount = deleteSmsMessage(context, messageId);
					LOGGER.debug("message: " + messageId + " with body: " + body + "was deleted");
					break;
				}
			}
		} finally {
			cursor.close();
		}

		return deleteCount;
	}

	/**
	 * query for messages by body and address
	 * @param context
	 * @param carbonDescriptor
	 * @return
	 */
	private static Cursor getMessagesByCarbonDescriptor(Context context, CarbonDescriptor carbonDescriptor) {
		String[] projection = {MSG_ID_COL, MSG_BODY_COL};
		// LIKE with body + "%" gives a prefix match. Any % or _ in the body also acts as a
		// wildcard, which is why the caller re-checks with startsWith.
		String selection = "body like ? and address LIKE ?";
		String[] selectionArgs = {carbonDescriptor.getBody() + "%", carbonDescriptor.getFriendHandset()};
		String sortOrder = SORT_DATE_DESC;

		Cursor cursor = null;
		try {
			// Only the inbox is searched, so sent messages are never matched here.
			cursor = context.getContentResolver().query(SMS_INBOX_CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			LOGGER.error("Caught exception querying for message from " + carbonDescriptor.getFriendHandset(), e);
		}

		if (cursor == null) {
			LOGGER.debug("No messages in the inbox match the message to delete");
			return null;
		}

		// An empty cursor is closed here, so callers get either null or a cursor with rows. That
		// cursor is then the caller's to close.
		if (cursor.getCount() < 1) {
			LOGGER.debug("No messages in the inbox match the message to delete");
			cursor.close();
			return null;
		}

		LOGGER.debug("Found matching messages: " + cursor.getCount());

		return cursor;
	}

	/**
	 * check if the message is labelled as locked
	 * @param context
	 * @param messageId
	 * @return
	 */
	private static boolean isMessageLocked(Context context, long messageId) {
		String[] projection = {MSG_LOCKED_COL};
		Uri localUri = Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, String.valueOf(messageId));
		String sortOrder = SORT_DATE_DESC;

		Cursor cursor = context.getContentResolver().query(localUri, projection, null, null, sortOrder);

		if (cursor == null || cursor.getCount() < 1) {
			LOGGER.debug("No messages in the sms database for messageId " + messageId);
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}

		try {
			while (cursor.moveToNext()) {
				int lockedStatus = cursor.getInt(0);
				// Any nonzero locked value counts as locked. No matching row counts as unlocked.
				if (lockedStatus != 0) {
					LOGGER.debug("Message was locked, aborting delete.");
					return true;
				}
			}

			return false;
		} finally {
			cursor.close();
		}
	}

	public static int deleteSmsMessage(Context context, long messageId) {
		// Ids of zero or less are skipped without a query.
		if (messageId <= 0)
			return 0;

		// Locked messages are kept and count as 0 deleted.
		if (isMessageLocked(context, messageId))
			return 0;

		int rows = 0;
		Uri localUri = Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(messageId));

		try {
			// A failed delete is logged and reported as 0 rows.
			rows = context.getContentResolver().delete(localUri, null, null);
		} catch (Exception e) {
			LOGGER.error("Failed to delete local sms", e);
		}

		return rows;
	}

	public static int deleteMmsMessage(Context context, long messageId) {
		if (messageId <= 0)
			return 0;

		if (isMessageLocked(context, messageId))
			return 0;

		int rows = 0;
		Uri localUri = Uri.withAppendedPath(MMS_CONTENT_URI, String.valueOf(messageId));

		try {
			if (localUri != null) {
				rows = context.getContentResolver().delete(localUri, null, null);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to delete MMS : " + localUri, e);
		}

		return rows;
	}
}
