/*
 * Records which device SMS and MMS rows have already been tracked as carbon messages, by writing
 * CarbonSignature rows through a content provider. Incoming carbon messages are queued as
 * SmsWaitingMessage objects, and each flush tries to match every queued message to a local SMS
 * row, either directly by message id or by searching on address and body; matches get defaults
 * filled in and are inserted, while misses are requeued with a higher fail count. Many lookup and
 * list methods flush the queue before querying, so their results include messages that have just
 * arrived. The queue is static and shared by all callers, and the flush runs under the class
 * monitor.
 */
package com.valdetec.devicecarbon.signatures;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.Telephony;

import com.google.i18n.phonenumbers.NumberParseException;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.devicecarbon.signatures.queries.CarbonSignatureParameterizedPreparedQuery;
import com.valdetec.devicecarbon.signatures.queries.DeletableTrackedCarbonSignaturesPreparedQuery;
import com.valdetec.devicecarbon.signatures.queries.FullLocalSmsCarbonSignatureRowMapper;
import com.valdetec.devicecarbon.signatures.queries.FullLocalSmsParameterizedCursorProvider;
import com.valdetec.devicecarbon.signatures.queries.MinimalLocalMmsParameterizedPreparedQuery;
import com.valdetec.devicecarbon.signatures.queries.MinimalLocalSmsParameterizedPreparedQuery;
import com.valdetec.devicecarbon.signatures.queries.UnreadCarbonSignaturesPreparedQuery;
import com.valdetec.mms.dto.Mms;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DateUtil;
import com.valdetec.util.InternationalNumberUtil;
import com.valdetec.util.LastSeenHelper;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentProvider wrapper used to access the CarbonSignature provider
 */
public class CarbonSignatureDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonSignatureDataProvider.class);
    public static final LastSeenHelper lastSeenOutboundHelper = new LastSeenHelper("last_outbound_sms_id");

    /**
     * Shared by every caller; a concurrent queue is used because enqueue adds without holding the
     * class lock while a flush may be polling.
     */
    private static Queue<SmsWaitingMessage> messageQueue = new ConcurrentLinkedQueue<SmsWaitingMessage>();

    /**
     * A null message is ignored without a log entry. The message is flushed at once, so it is
     * resolved immediately if its local row already exists; otherwise it stays queued for a later
     * flush.
     */
    public static void enqueue(Context context, SmsWaitingMessage message) {
        if (message != null) {
            LOGGER.debug("Enqueue a message to be parsed! " + message.getBody());
            messageQueue.add(message);
            flushMessageQueue(context);
        }
    }

    /**
     * Direction is coded 0 for outgoing and 1 for anything else, the same coding used by notifyMms
     * and notifyOutboundMms; a null descriptor is logged rather than thrown.
     */
    public static void enqueue(Context context, CarbonDescriptor carbonDescriptor) {
        if (carbonDescriptor == null) {
            LOGGER.error("Can't enqueue a null carbon descriptor");
        } else {
            enqueue(context, new SmsWaitingMessage(carbonDescriptor.getBody(), carbonDescriptor.getFriendHandset(), carbonDescriptor.getHandsetKey(), CarbonUtil.isOutgoing(carbonDescriptor) ? 0 : 1, carbonDescriptor.isRead(), DateUtil.parseTimestamp(carbonDescriptor.getTimestamp(), new Date().getTime())));
        }
    }

    /**
     * Drains the queue with poll until it is empty. Failures are gathered in a local collection
     * and re-added only after the loop; re-adding them inside the loop would make poll return the
     * same unresolvable message again and the loop would never end. The count is read before
     * draining and is used only for logging.
     */
    private static synchronized void flushMessageQueue(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        int count = messageQueue.size();

        if (count > 0) {
            LOGGER.debug("Flushing the queue, there are " + count + " items to be integrated.");

            Collection<SmsWaitingMessage> failedMessages = null;
            SmsWaitingMessage message;
            while ((message = messageQueue.poll()) != null) {

                /*
                * Drop messages that have failed to resolve too many times
                */
                if (message.failCount > 10) {
                    // failCount rises by one on each failed pass, so counting from zero a message
                    // that has failed eleven times is dropped without another search the next time
                    // it is polled.
                    LOGGER.warn("Found a message with excessive failCount; dropping: " + message.getBody());
                    continue;
                }

                // A message id of 0 means the local row is unknown, so it has to be found by
                // address and body instead.
                int messageId = message.getId();
                CarbonSignature carbonSignature;

                if (messageId == 0) {
                    // If we don't know the message id associated with the queued item, we have to search for it.
                    LOGGER.debug("Finding carbon signature via search");
                    carbonSignature = findCarbonSignatureViaSearch(context, message);
                } else {
                    // If we DO know the message id, we can look the message up directly.
                    LOGGER.debug("Finding carbon signature via id");
                    carbonSignature = findCarbonSignatureViaId(context, messageId);
                }

                // The failure list is created only when needed, which is why it may still be null
                // when the loop ends.
                if (carbonSignature == null) {
                    // if we don't find a corresponding message, enqueue it again for a later flush.
                    if (failedMessages == null) {
                        failedMessages = new Vector<SmsWaitingMessage>();
                    }

                    LOGGER.debug("Waiting message couldn't be resolved: " + message.getBody());
                    failedMessages.add(message);
                    // The same object is stored in the failure list, so the incremented count
                    // carries into the next flush.
                    message.failCount++;
                } else {
                    // The read flag always comes from the waiting message, replacing whatever the
                    // matched local row held.
                    mapDefaults(message, carbonSignature);
                    carbonSignature.read = message.isRead() ? 1 : 0;
                    // A failed insert, for example a duplicate message id, is only logged; the
                    // message is not requeued, so it is lost.
                    boolean success = insert(contentResolver, carbonSignature);
                    if (success) {
                        LOGGER.debug("Found and inserted: " + carbonSignature);
                    } else {
                        LOGGER.warn("Failed to insert carbon signature after db sync" + carbonSignature.getBody());
                    }
                }
            }

            if (CollectionUtil.exists(failedMessages)) {
                LOGGER.warn(String.format("Queueing up %d flush failures", failedMessages.size()));
                // Requeued messages are retried on the next flush, which any later enqueue or
                // flushing lookup triggers.
                messageQueue.addAll(failedMessages);
            }
        }
    }

    /**
     * Used when the waiting message already carries the local message id.
     */
    private static CarbonSignature findCarbonSignatureViaId(Context context, int messageId) {
        return CarbonSignatureParameterizedPreparedQuery.getByMessageId(context.getContentResolver(), messageId);
    }

    /**
     * Makes two passes over the candidate address patterns. The first also requires the local
     * row's date to be at least two seconds before the message date: a message dated 10:00:05.000
     * matches rows from 10:00:03.000 onward. The second pass drops the date bound. In each pass
     * the first address whose results contain an untracked row wins; null is returned if neither
     * pass finds one.
     */
    private static CarbonSignature findCarbonSignatureViaSearch(Context context, SmsWaitingMessage message) {
        ContentResolver contentResolver = context.getContentResolver();
        CarbonSignature carbonSignature = null;

        Collection<String> addresses = getSearchableAddresses(message);

        for (String address : addresses) {
            // Each address is bound to a LIKE clause, so the raw handset number matches only
            // literally, while the suffix pattern matches any address ending in the national
            // digits; the body must match exactly.
            List<CarbonSignature> list = CursorUtil.mapList(contentResolver, MinimalLocalSmsParameterizedPreparedQuery.getInstance(), "date >= ? AND address LIKE ? AND body = ?",
                    String.valueOf(message.getDate().getTime() - (2 * 1000)), address, message.getBody());

            if (CollectionUtil.isNullOrEmpty(list)) {
                continue;
            }

            carbonSignature = findRightMatch(context, message, list);
            if (carbonSignature != null) {
                LOGGER.debug("Found carbonSignature via regular search for " + message.getBody());
                break;
            }
        }

        // Runs only when the date-bounded pass found nothing; it finds rows whose stored date
        // falls before the two-second window.
        if (carbonSignature == null) {
            // Second-chances, don't search by date (Android 4.3)
            LOGGER.warn("Didn't find message initially, doing Android 4.3+ check...");
            for (String address : addresses) {
                List<CarbonSignature> list = CursorUtil.mapList(contentResolver, MinimalLocalSmsParameterizedPreparedQuery.getInstance(), "address LIKE ? AND body = ?",
                        address, message.getBody());

                if (CollectionUtil.isNullOrEmpty(list)) {
                    continue;
                }

                carbonSignature = findRightMatch(context, message, list);
                if (carbonSignature != null) {
                    LOGGER.debug("Found carbonSignature via Android 4.3 check for " + message.getBody());
                    break;
                }
            }
        }

        return carbonSignature;
    }

    /**
     * Returns at most two patterns: the handset number as given, and a leading-wildcard pattern
     * built from its national form. If the national form were 5551234567, the pattern %5551234567
     * would match any stored address ending in those digits, with or without a country prefix.
     */
    private static Collection<String> getSearchableAddresses(SmsWaitingMessage message) {
        Collection<String> result = new ArrayList<String>(2);

        result.add(message.getFriendHandset());

        String friendHandset = getSearchableAddress(message.getFriendHandset());

        // When parsing fails, or the national form equals the raw number, no second pattern is
        // added, so the same search is not run twice.
        if (!result.contains(friendHandset)) {
            result.add("%" + friendHandset);
        }

        return result;
    }

    /**
     * Walks the candidates in query order and returns the first one whose message id has no
     * signature row yet, so a local message already tracked is never matched twice. Because
     * getCarbonSignatureByMessageId flushes the queue itself, this starts a nested flush on the
     * same thread; the class monitor is reentrant, so it does not block, and the nested pass
     * drains whatever is still queued.
     */
    private static CarbonSignature findRightMatch(Context context, SmsWaitingMessage message, List<CarbonSignature> list) {
        if (!CollectionUtil.isNullOrEmpty(list)) {
            for (CarbonSignature localSms : list) {
                CarbonSignature carbonSignature = getCarbonSignatureByMessageId(context, localSms.getMessageId());
                if (carbonSignature == null) {
                    /*
                    * The first local message that isn't tracked yet is the match.
                    */
                    return localSms;
                }
            }
        }

        return null;
    }

    /**
     * Returns the national form of the number, or the input unchanged if it cannot be parsed.
     */
    private static String getSearchableAddress(String phoneNumber) {
        try {
            phoneNumber = InternationalNumberUtil.getNationalNumber(phoneNumber);
        } catch (NumberParseException e) {
            // ignored.
        }

        return phoneNumber;
    }

    /**
     * The int and long overloads behave alike: flush the queue, then read the signature through
     * getById.
     */
    public static synchronized CarbonSignature getCarbonSignatureByMessageId(Context context, int messageId) {
        flushMessageQueue(context);
        return CarbonSignatureParameterizedPreparedQuery.getById(context.getContentResolver(), messageId);
    }

    public static synchronized CarbonSignature getCarbonSignatureByMessageId(Context context, long messageId) {
        flushMessageQueue(context);
        return CarbonSignatureParameterizedPreparedQuery.getById(context.getContentResolver(), messageId);
    }

    /**
     * Flushing first lets messages queued for this thread appear in the list.
     */
    public static synchronized List<CarbonSignature> listCarbonSignatureByThreadId(Context context, long threadId) {
        flushMessageQueue(context);
        return CarbonSignatureParameterizedPreparedQuery.listByThreadId(context.getContentResolver(), threadId);
    }

    public static synchronized List<CarbonSignature> listUnreadCarbonSignatureByThreadId(Context context, long threadId) {
        flushMessageQueue(context);
        return CarbonSignatureParameterizedPreparedQuery.listUnreadByThreadId(context.getContentResolver(), threadId);
    }

    /**
     * A null descriptor yields null, not an empty list, so callers must check for both.
     */
    public static List<CarbonSignature> listByCarbonDescriptor(Context context, CarbonDescriptor carbonDescriptor) {
        return carbonDescriptor == null ? null : listByHandsetKey(context, carbonDescriptor.getHandsetKey());
    }

    public static synchronized List<CarbonSignature> listByHandsetKey(Context context, String handsetKey) {
        flushMessageQueue(context);

        return CarbonSignatureParameterizedPreparedQuery.listByHandsetKey(context.getContentResolver(), handsetKey);
    }

    /**
     * Not synchronized itself, but the flush it calls takes the class lock.
     */
    public static List<CarbonSignature> listUnreadCarbonSignatures(Context context) {
        flushMessageQueue(context);
        return CursorUtil.queryForList(context, UnreadCarbonSignaturesPreparedQuery.getInstance());
    }

    public static List<CarbonSignature> listDeletableCarbonSignatures(Context context) {
        flushMessageQueue(context);
        return CursorUtil.queryForList(context, DeletableTrackedCarbonSignaturesPreparedQuery.getInstance());
    }

    /**
     * Flushes before inserting so queued messages are written ahead of this one; the result is
     * insert's success flag.
     */
    public static Boolean put(Context context, CarbonSignature carbonSignature) {
        flushMessageQueue(context);
        return insert(context.getContentResolver(), carbonSignature);
    }

    /**
     * Keeps deleting after a failure and returns false if any single delete removed nothing; an
     * empty list returns true.
     */
    public static Boolean remove(Context context, List<CarbonSignature> carbonSignatures) {
        boolean result = true;

        for (CarbonSignature carbonSignature : carbonSignatures) {
            if (!remove(context, context.getContentResolver(), carbonSignature)) {
                result = false;
            }
        }

        return result;
    }

    public static Boolean remove(Context context, CarbonSignature carbonSignature) {
        return remove(context, context.getContentResolver(), carbonSignature);
    }

    /**
     * Deletes by the signature's row id; true when at least one row was removed.
     */
    public static synchronized Boolean remove(Context context, ContentResolver contentResolver, CarbonSignature carbonSignature) {
        int numUpdated = contentResolver.delete(CarbonSignature.CarbonSignatureColumns.CONTENT_URI, "_id=?",
                new String[]{String.valueOf(carbonSignature.id)});

        return numUpdated > 0;
    }

    /**
     * A null selection deletes every row; the return value is the number of rows removed.
     */
    public static int removeAll(Context context) {
        LOGGER.debug("==> Deleting all entries from the Carbon Signature table...");

        return context.getContentResolver().delete(CarbonSignature.CarbonSignatureColumns.CONTENT_URI, null, null);
    }

    /**
     * Only the read column is written. A null signature or negative id returns false without
     * touching the provider, and a provider exception is logged and also returns false because
     * rowsEffected stays 0.
     */
    public static synchronized boolean update(ContentResolver contentResolver, CarbonSignature carbonSignature) {
        boolean result = true;
        String where = "_id=?";
        String[] selectionValues = new String[]{String.valueOf(carbonSignature.id)};
        int rowsEffected = 0;

        ContentValues contentValues = getContentValuesForUpdate(carbonSignature);

        if (contentValues != null) {
            try {
                rowsEffected = contentResolver.update(CarbonSignature.CarbonSignatureColumns.CONTENT_URI, contentValues, where, selectionValues);
            } catch (Exception ex) {
                LOGGER.error("Error occurred while saving signature", ex);
            }

            result = (rowsEffected != 0);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * True only when the provider returns a non-null Uri; rejected values, a constraint violation
     * such as a duplicate message id, or any other exception all return false.
     */
    public static synchronized boolean insert(ContentResolver contentResolver, CarbonSignature carbonSignature) {
        boolean result = false;

        ContentValues contentValues = getContentValuesForInsert(carbonSignature);

        if (contentValues != null) {

            Uri uri = null;
            try {
                uri = contentResolver.insert(CarbonSignature.CarbonSignatureColumns.CONTENT_URI, contentValues);
            } catch (SQLiteConstraintException ex) {
                LOGGER.error("Attempted to insert a carbon signature with a duplicate message id", ex);
            } catch (Exception ex) {
                LOGGER.error("Error occurred while creating new CarbonSignature", ex);
            }

            if (uri != null) {
                result = true;
            }
        } else {
            // we handled the error above.
            result = false;
        }

        return result;
    }

    /**
     * An id of 0 passes the check; only negative ids are rejected.
     */
    private static ContentValues getContentValuesForUpdate(CarbonSignature carbonSignature) {
        ContentValues contentValues = new ContentValues();

        if (carbonSignature == null) {
            LOGGER.error("Unable to insert a null contact");
            contentValues = null;

        } else if (carbonSignature.id < 0) {
            LOGGER.error("Invalid id");
            contentValues = null;

        } else {
            // Only the read status is updated.
            contentValues.put("read", carbonSignature.read);
        }

        return contentValues;
    }

    /**
     * Rejects, in order, a null signature, a negative id, an empty handset key and an empty type.
     * The row id is not put, so the provider assigns it on insert.
     */
    private static ContentValues getContentValuesForInsert(CarbonSignature carbonSignature) {
        ContentValues contentValues = new ContentValues();

        if (carbonSignature == null) {
            LOGGER.error("Unable to insert a null contact");
            contentValues = null;

        } else if (carbonSignature.id < 0) {
            LOGGER.error("Invalid id");
            contentValues = null;

        } else if (StringUtil.isNullOrEmpty(carbonSignature.handsetKey)) {
            LOGGER.error("HandsetKey is null! invalid! Returning.");
            contentValues = null;

        } else if (StringUtil.isNullOrEmpty(carbonSignature.type)) {
            LOGGER.error("Invalid type: empty or null");
            contentValues = null;

        } else {
            // Carbon Signature table values
            contentValues.put("msg_id", carbonSignature.messageId);
            contentValues.put("thread_id", carbonSignature.threadId);
            contentValues.put("type", carbonSignature.type);
            contentValues.put("handset_key", carbonSignature.handsetKey);
            contentValues.put("friend_handset", carbonSignature.friendHandset);
            contentValues.put("body", carbonSignature.body);
            contentValues.put("direction", carbonSignature.direction);
            // Stored as epoch milliseconds, the form mapDefaults and the MMS notifiers supply.
            contentValues.put("date", carbonSignature.date);
            contentValues.put("read", carbonSignature.read);
        }

        return contentValues;
    }

    /**
     * Date, type, body and handset key are filled only when missing, while direction and friend
     * handset are always overwritten from the waiting message. A signature with date 0 and no type
     * ends up dated now and typed sms.
     */
    private static void mapDefaults(SmsWaitingMessage waitingMessage, CarbonSignature carbonSignature) {
        if (carbonSignature.date == 0) {
            carbonSignature.date = System.currentTimeMillis();
        }

        if (StringUtil.isNullOrEmpty(carbonSignature.type)) {
            carbonSignature.type = "sms"; // assume sms if we don't know the type
        }

        carbonSignature.direction = waitingMessage.getDirection();

        if (StringUtil.isNullOrEmpty(carbonSignature.body)) {
            carbonSignature.body = waitingMessage.getBody();
        }

        carbonSignature.friendHandset = waitingMessage.getFriendHandset();

        if (StringUtil.isNullOrEmpty(carbonSignature.handsetKey)) {
            carbonSignature.handsetKey = waitingMessage.getHandsetKey();
        }
    }

    /**
     * Stored as an outgoing, already-read MMS with no body. It goes through put, so a null or
     * empty tracker key makes the insert fail validation and return false, which is not reported
     * here.
     */
    public static void notifyOutboundMms(Context context, Mms mms, String outboundClientTrackerKey) {

        CarbonSignature carbonSignature = new CarbonSignature();
        carbonSignature.handsetKey = outboundClientTrackerKey;
        carbonSignature.messageId = mms.getId();
        carbonSignature.date = mms.getTimestamp();
        carbonSignature.type = "mms";
        carbonSignature.read = 1;
        carbonSignature.direction = 0;
        carbonSignature.friendHandset = mms.getHeader().getTo();

        CarbonSignatureDataProvider.put(context, carbonSignature);
    }

    /**
     * The timestamp is read with Long.valueOf, so a non-numeric value throws NumberFormatException
     * instead of falling back as enqueue does. Messages tagged OUTGOING are stored as outgoing and
     * read, all others as incoming and unread; the friend handset is left unset.
     */
    public static void notifyMms(Context context, CarbonDescriptor carbonMessage, int id) {

        CarbonSignature carbonSignature = new CarbonSignature();
        carbonSignature.handsetKey = carbonMessage.getHandsetKey();
        carbonSignature.messageId = id;
        carbonSignature.date = Long.valueOf(carbonMessage.getTimestamp());
        carbonSignature.type = "mms";

        if (carbonMessage.getCarbonTags().contains(CarbonTag.OUTGOING)) {
            carbonSignature.direction = 0;
            carbonSignature.read = 1;
        } else {
            carbonSignature.direction = 1;
            carbonSignature.read = 0;
        }

        CarbonSignatureDataProvider.put(context, carbonSignature);
    }

    /**
     * Null arguments give null. MMS signatures are matched with the MMS query, all others with the
     * signature query.
     */
    public static CarbonSignature getLocalVersion(ContentResolver contentResolver, CarbonSignature carbonSignature) {
        if (contentResolver == null || carbonSignature == null) {
            return null;
        }

        return carbonSignature.isMms() ? MinimalLocalMmsParameterizedPreparedQuery.getByCarbonSignature(contentResolver, carbonSignature) : CarbonSignatureParameterizedPreparedQuery.getByCarbonSignature(contentResolver, carbonSignature);
    }

    /**
     * Tries the conversations query first; if it throws anything, the simple-mode query is used
     * instead, whose own failures give null.
     */
    public static synchronized List<Integer> getThreadIds(Context context, int limit) {
        ContentResolver contentResolver = context.getContentResolver();

        List<Integer> result;

        try {
            result = getConversationIds(contentResolver, limit);
        } catch (Exception e) {
            result = getJellyBeanConversationIds(contentResolver, limit);
        }

        return result;
    }

    /**
     * Reads directly from the SMS provider, not the signature table, and maps each row to a
     * CarbonSignature. The limit is appended to the sort order, so with limit 20 the sort clause
     * becomes "date DESC LIMIT 20" and the 20 newest rows of the thread come back.
     */
    public static synchronized List<CarbonSignature> listCarbonSignaturesByThreadIdLimit(Context context, int threadId, int limit) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Telephony.Sms.CONTENT_URI, FullLocalSmsParameterizedCursorProvider.PROJECTION,
                "thread_id = ?",
                new String[]{String.valueOf(threadId)}, "date DESC LIMIT " + limit);

        try {
            List<CarbonSignature> list = new ArrayList<CarbonSignature>();
            while (cursor.moveToNext()) {
                RowMapper<CarbonSignature> rowMapper = FullLocalSmsCarbonSignatureRowMapper.getInstance();
                list.add(rowMapper.mapRow(cursor));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both paging values are joined into the sort clause: limit 50 with offset 100 gives "date
     * DESC LIMIT 50 OFFSET 100", the 101st to 150th newest SMS rows. The empty selection applies
     * no filter.
     */
    public static synchronized List<CarbonSignature> listCarbonSignatures(Context context, long limit, long offset) {
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, FullLocalSmsParameterizedCursorProvider.PROJECTION,
                "", null, StringUtil.join("date DESC", " LIMIT ", limit, " OFFSET ", offset));

        return CursorUtil.mapList(cursor, FullLocalSmsCarbonSignatureRowMapper.getInstance());
    }

    /**
     * Unlike most list methods, this does not flush the queue first, so queued messages are not
     * included.
     */
    public static synchronized List<CarbonSignature> listAllCarbonSignatures(Context context) {
        return CarbonSignatureParameterizedPreparedQuery.listAll(context.getContentResolver());
    }

    /**
     * DISTINCT is placed inside the projection and the limit inside the sort clause, since query
     * has no separate parameters for them. A null cursor gives null; exceptions propagate so that
     * getThreadIds can fall back.
     */
    private static List<Integer> getConversationIds(ContentResolver contentResolver, int limit) {
        Cursor cursor = null;

        List<Integer> result = null;

        try {
            Uri uri = Uri.parse("content://mms-sms/conversations/");

            cursor = contentResolver.query(uri, new String[]{"DISTINCT " + Telephony.Sms.Conversations.THREAD_ID},
                    null, null, "date DESC" + " LIMIT " + limit);

            if (cursor == null) {
                LOGGER.debug("Conversation query returned null; returning.");
                return result;
            }

            result = new ArrayList<Integer>();

            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(Telephony.Sms.Conversations.THREAD_ID);
                int threadId = cursor.getInt(index);
                result.add(threadId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * This query carries no LIMIT, so the limit is applied while reading rows; each row's _id
     * column is taken as the thread id. A null cursor or any exception yields null.
     */
    private static List<Integer> getJellyBeanConversationIds(ContentResolver contentResolver, int limit) {
        List<Integer> result;
        Cursor cursor = null;

        try {
            Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
            cursor = contentResolver.query(uri, null, null, null, "date DESC");

            if (cursor == null) {
                LOGGER.debug("Conversation query returned null; returning.");
                return null;
            }

            result = new ArrayList<Integer>();

            // Stops at whichever comes first: limit 3 over five rows gives three ids, limit 10
            // over five rows gives five.
            for (int i = 0; i < limit && cursor.moveToNext(); i++) {
                result.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }

        } catch (Exception e) {
            LOGGER.error("Couldn't query JellyBean conversations! " + e.toString());
            result = null;

        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }
}
