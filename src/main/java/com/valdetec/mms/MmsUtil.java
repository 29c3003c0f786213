/*
 * Writes outgoing MMS messages into the platform's MMS content provider and reads stored messages,
 * parts and addresses back into Mms objects. A draft is built by createDraftMms, which inserts the
 * message row, then its parts and addresses, then attaches it to a conversation thread. send()
 * then moves that row to the outbox and starts a separate messaging service so the platform
 * delivers it, or toggles airplane mode when that service cannot be started. Reads go through
 * cursor row mappers that run further address and part queries for each message row. Most public
 * methods are static synchronized, so they share one class-wide lock, and the chosen send strategy
 * is cached in a static field and stored in shared preferences.
 */
package com.valdetec.mms;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.cursors.SingleIntRowMapper;
import com.valdetec.cursors.SingleLongRowMapper;
import com.valdetec.cursors.SingleStringRowMapper;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsHeader;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.mms.telephony.EncodedStringValue;
import com.valdetec.mms.telephony.PduHeaders;
import com.valdetec.mms.telephony.PduParser;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;
import com.valdetec.util.AndroidCollectionUtil;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.InvalidArgumentException;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.SharedPreferencesManager;
import com.valdetec.util.StreamUtil;
import com.valdetec.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsUtil {

    /**
     * Strategy codes stored under the MMS_STRATEGY preference key; getStrategy treats any value
     * below BASE_STRATEGY as unset.
     */
    private static final int BLUR_STRATEGY = 2;
    private static final int BASE_STRATEGY = 1;

    /**
     * Process-wide cache of the strategy; -1 means it has not been loaded from preferences yet.
     */
    private static int CURRENT_STRATEGY = -1;

    /**
     * Matches outbound-type messages whose msg_box is 2 or 4; setMessageAsPending writes 4
     * (outbox), so messages already handed to send() are still counted by getMaxOutboundMmsId.
     */
    private static final String SELECTION_MMS_PDU_OUTBOUND_LIST_BY_MSGBOX_2_AND_4 = "m_type = ? AND msg_box IN (2, 4)";

    /**
     * Delay before airplane mode is switched back off in the fallback send path, 10000 ms.
     */
    private static final long SLEEP_MILLI_SECONDS = 10000;
    private static final String MMS_STRATEGY = "MMS_STRATEGY";

    private static final Logger LOGGER = LoggerFactory.getLogger(MmsUtil.class);

    /**
     * The part and thread URIs below are derived from these; CONTENT_URI_MMS_PART ends in "/" so a
     * part id can be appended by plain string concatenation.
     */
    private static final Uri CONTENT_URI_MMS = Uri.parse("content://mms");
    private static final Uri CONTENT_URI_MMS_SMS = Uri.parse("content://mms-sms/");
    private static final Uri CONTENT_URI_MMS_PART = Uri.parse("content://mms/part/");
    private static final Uri CONTENT_URI_THREAD_ID = Uri.withAppendedPath(CONTENT_URI_MMS_SMS, "threadID");

    private static final String THREAD_RECIPIENT_QUERY = "recipient";

    private static final String MMS_TYPE_INBOUND = "132";
    private static final String MMS_TYPE_OUTBOUND = "128";

    private static final String[] PROJECTION_ID = new String[]{"_ID"};
    /**
     * Aggregate projection: max(_id) makes the query return a single row, and that id is null when
     * no message matches, which MmsDetailsRowMapper checks.
     */
    private static final String[] PROJECTION_MMS_PDU = new String[]{"max(_id)", PduColumns.THREAD_ID, PduColumns.DATE, PduColumns.SUBJECT, PduColumns.MESSAGE_TYPE};
    private static final String[] PROJECTION_MMS_ADDRESS = new String[]{AddrColumns.ADDRESS, AddrColumns.TYPE};
    private static final String[] PROJECTION_MMS_PARTS = new String[]{PartColumns.ID, PartColumns.CONTENT_TYPE, PartColumns.NAME};
    private static final String[] PROJECTION_MMS_PDU_LIST = new String[]{
            PduColumns.ID, PduColumns.THREAD_ID, PduColumns.DATE, PduColumns.SUBJECT, PduColumns.TRANSACTION_ID,
            PduColumns.EXPIRY, PduColumns.CONTENT_LOCATION, PduColumns.MESSAGE_CLASS, PduColumns.CONTENT_CLASS,
            PduColumns.MESSAGE_SIZE, PduColumns.MESSAGE_TYPE, PduColumns.MMS_VERSION};


    /**
     * Used by getMaxMmsId; the single result column is read by SingleIntRowMapper.
     */
    private static final String[] PROJECTION_MAX_MMS_ID = new String[]{"MAX(_id)"};

    /**
     * Selections are built once in the static block below because some depend on CursorUtil and
     * String.format.
     */
    private static final String SELECTION_MMS_PDU;
    private static final String SELECTION_MMS_ADDRESS;
    private static final String SELECTION_MMS_PARTS;
    private static final String SELECTION_MMS_PDU_OUTBOUND_LIST_BY_ID;
    private static final String SELECTION_MMS_PDU_OUTBOUND_LIST;


    static {
        // Two placeholders, bound in getMmsDetails to the inbound type code and the transaction
        // id, in that order.
        SELECTION_MMS_PDU = CursorUtil.getSelection(PduColumns.MESSAGE_TYPE, PduColumns.TRANSACTION_ID);

        SELECTION_MMS_ADDRESS = null; // no fancy selection for now

        SELECTION_MMS_PARTS = CursorUtil.getSelection(PartColumns.MID);

        // Yields "_id > ? AND msg_box = 2 AND m_type = ?", so the arguments must be the lower id
        // bound first and the message type second.
        SELECTION_MMS_PDU_OUTBOUND_LIST_BY_ID
                = String.format("%s > ? AND %s = 2 AND %s = ?",
                PduColumns.ID, PduColumns.MSG_BOX, PduColumns.MESSAGE_TYPE);

        // Yields "m_type = ? AND msg_box = 2", taking only the message type as argument.
        SELECTION_MMS_PDU_OUTBOUND_LIST
                = String.format("%s = ? AND %s = 2",
                PduColumns.MESSAGE_TYPE, PduColumns.MSG_BOX);
    }


    /**
     * Reads a text part into a string. Throws if the part is not a text type.
     */
    public static String getString(MmsPart mmsPart) throws IOException {
        // Text-type check happens before any read, so a non-text part is rejected without touching
        // its stream.
        if (!ContentType.isTextType(mmsPart.getContentType())) {
            throw new IllegalArgumentException("Trying to convert part to string, but part was " + mmsPart.getContentType());
        }

        // The part's resource stream is fully consumed and closed by getBytes, so it cannot be
        // read again afterwards.
        return getString(mmsPart.getResource());
    }

    /**
     * Converts a stream to a string using the platform default charset.
     */
    public static String getString(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset, not the charset stored on the part.
        return new String(getBytes(inputStream));
    }

    public synchronized static void createDraftMms(ContentResolver contentResolver, Mms mms) throws Exception {
        // The draft is stored with msg_box 3 and stays a draft until send() moves it.
        Uri uri = insertDraftMmsRecord(contentResolver, mms);
        String lastOut = uri.getLastPathSegment();

        // parseInt throws if the last path segment is not numeric, which stops the method before
        // any parts or addresses are written.
        mms.setId(Integer.parseInt(lastOut));

        // create the parts based on what we know from the Mms object.
        setMmsParts(contentResolver, mms);

        Uri addrUri = Uri.withAppendedPath(CONTENT_URI_MMS, mms.getId() + "/addr");

        // write a "insert address token" that we don't care about.
        insertMmsDetailRecord(contentResolver, addrUri, mms.getId(), "insert-address-token", MmsConstants.FROM);

        // write the "to" addresses.
        insertAddress(contentResolver, addrUri, mms.getId(), mms.getHeader().getTo(), MmsConstants.TO);

        // write the "cc" addresses.
        insertAddress(contentResolver, addrUri, mms.getId(), mms.getHeader().getCc(), MmsConstants.CC);

        // write the "bcc" addresses.
        insertAddress(contentResolver, addrUri, mms.getId(), mms.getHeader().getBcc(), MmsConstants.BCC);

        // Runs last because the thread lookup uses the header's to, cc and bcc recipients; it
        // throws if all three are empty.
        updateThreadId(contentResolver, mms);
    }

    /**
     * Expands a comma-separated address list into one address row per entry, all with the same
     * type code.
     */
    private static void insertAddress(ContentResolver contentResolver, Uri addrUri, long msgId, String addresses, int addrType) {
        if (StringUtil.isNullOrEmpty(addresses)) {
            return;
        }

        // Example: "555,,777" splits into "555", "" and "777"; the empty entry is skipped below,
        // so two rows are inserted.
        String[] splitAddresses = addresses.split(",");

        if (CollectionUtil.isNullOrEmpty(splitAddresses)) {
            return;
        }

        // Each address is inserted as given, without trimming or number cleanup.
        for (String address : splitAddresses) {
            if (StringUtil.isNullOrEmpty(address)) {
                continue;
            }

            insertMmsDetailRecord(contentResolver, addrUri, msgId, address, addrType);
        }
    }

    /**
     * Inserts one row into the message's addr table and returns the provider's URI for it; the
     * charset is always written as 106.
     */
    private static Uri insertMmsDetailRecord(ContentResolver contentResolver, Uri addrUri, long mmsId, String address, int addrType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(AddrColumns.MSG_ID, mmsId);
        contentValues.put(AddrColumns.ADDRESS, address);
        contentValues.put(AddrColumns.TYPE, addrType);
        // 106 is the UTF-8 charset code
        contentValues.put(AddrColumns.CHARSET, 106);

        // The returned URI is discarded by every caller.
        return contentResolver.insert(addrUri, contentValues);
    }

    /**
     * Moves a message into the outbox; any row id is accepted, and a missing id only results in
     * zero rows updated, which is logged.
     */
    public synchronized static void setMessageAsPending(ContentResolver contentResolver, long mid) {
        ContentValues contentValues = new ContentValues();
        // 4 is the outbox
        contentValues.put(PduColumns.MSG_BOX, 4);

        Uri mmsUri = Uri.withAppendedPath(CONTENT_URI_MMS, mid + "");
        int rows = contentResolver.update(mmsUri, contentValues, null, null);

        LOGGER.debug("Updating pdu table. Moving from drafts to outbox. Rows updated:" + rows);
    }

    /**
     * Returns true only when at least one row changed; a null resolver, a thrown exception or zero
     * updated rows all give false, and no exception escapes.
     */
    public static synchronized boolean updateMmsThreadId(ContentResolver contentResolver, long mmsId, long threadId) {
        boolean isSuccess = false;
        if (contentResolver == null) {
            isSuccess = false;
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PduColumns.THREAD_ID, threadId);
            Uri uri = Uri.withAppendedPath(CONTENT_URI_MMS, Long.toString(mmsId));
            int res = -1;
            // res stays -1 when update throws, so the failure branch below runs as well and the
            // error is logged twice.
            try {
                res = contentResolver.update(uri, contentValues, null, null);
            } catch (Exception e) {
                LOGGER.error("==X Update MMS :" + mmsId + " failure. Thread id: " + threadId, e);
            }

            // A zero result means no row had this id.
            if (res > 0) {
                isSuccess = true;
                LOGGER.debug("==> Update MMS :" + mmsId + " success. Thread id: " + threadId);
            } else {
                LOGGER.error("==X Update MMS :" + mmsId + " failure. Thread id: " + threadId);
            }
        }
        return isSuccess;
    }

    /**
     * Inserts the draft message row with fixed outbound header values and returns the provider's
     * URI for it, which ends in the new id.
     */
    private static Uri insertDraftMmsRecord(ContentResolver contentResolver, Mms mms) {
        ContentValues contentValues = new ContentValues();
        // The date column is in seconds; MmsRowMapper multiplies it by 1000 when reading.
        contentValues.put(PduColumns.DATE, System.currentTimeMillis() / 1000);
        // 3 is the drafts box
        contentValues.put(PduColumns.MSG_BOX, 3);
        contentValues.put(PduColumns.READ, 1);
        contentValues.put(PduColumns.SUBJECT, mms.getSubject());
        contentValues.put(PduColumns.SUBJECT_CS, 106);
        contentValues.put(PduColumns.CT_T, "application/vnd.wap.multipart.related");
        // Expiry in seconds: 60 * 60 * 24 * 7 = 604800.
        contentValues.put(PduColumns.EXPIRY, 60 * 60 * 24 * 7);
        contentValues.put(PduColumns.MESSAGE_CLASS, "personal");
        contentValues.put(PduColumns.MESSAGE_TYPE, 128);
        contentValues.put(PduColumns.MMS_VERSION, 18);
        contentValues.put("pri", 129);
        contentValues.put("rr", 129);
        // "T" plus the first 11 characters of a random UUID string gives a 12-character id such as
        // "T1a2b3c4d-e5f", since the UUID's first dash is at index 8.
        contentValues.put(PduColumns.TRANSACTION_ID, "T" + UUID.randomUUID().toString().substring(0, 11));
        contentValues.put("d_rpt", 129);

        // The locked column is written only when the device is not pre-Eclair.
        if (!PhoneUtil.isPreEclair()) {
            contentValues.put("locked", 0);
        }

        // The URI returned here is parsed for the message id by createDraftMms.
        return contentResolver.insert(CONTENT_URI_MMS, contentValues);
    }

    /**
     * Inserts a part row without data; the caller writes the bytes afterwards through the returned
     * URI. The name fills both cl and fn, and neither is written when the name is null or empty.
     */
    private static Uri insertPreEclairPartsRecord(ContentResolver contentResolver, Uri partsUri, long mid, int sequence, String contentType, String cid, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(PartColumns.MID, mid);
        contentValues.put(PartColumns.SEQ, sequence);
        contentValues.put(PartColumns.CONTENT_TYPE, contentType);
        contentValues.put(PartColumns.CID, cid);

        // With an empty name the part row carries only mid, seq, content type and cid.
        if (!StringUtil.isNullOrEmpty(name)) {
            contentValues.put(PartColumns.CL, name);
            contentValues.put(PartColumns.FN, name);
        }

        return contentResolver.insert(partsUri, contentValues);
    }

    /**
     * Inserts one part row and stores its content. SMIL and text parts are read into the text
     * column before the insert; any other type is copied into the part's own stream after the
     * insert, because that stream is opened from the row's URI.
     */
    private static Uri insertPostEclairPartsRecord(ContentResolver contentResolver, Uri partsUri, long mid, int sequence, String contentType, String cid, String cl, InputStream inputStream) throws IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(PartColumns.MID, mid);
        contentValues.put(PartColumns.SEQ, sequence);
        contentValues.put(PartColumns.CONTENT_TYPE, contentType);
        contentValues.put(PartColumns.CID, cid);
        contentValues.put(PartColumns.CL, cl);

        //If the content type is text, get the input stream and put it here
        if (contentType.equals(ContentType.APP_SMIL)) {
            // streamToString reads the stream to its end and closes it, so this stream is not
            // copied again below.
            if (inputStream != null) {
                contentValues.put(PartColumns.TEXT, streamToString(inputStream));
            }
        } else if (ContentType.isTextType(contentType)) {
            if (inputStream != null) {
                contentValues.put(PartColumns.TEXT, streamToString(inputStream));
                contentValues.put(PartColumns.CHARACTER_SET, 106);
            }
        }

        // A null URI means the provider rejected the insert; throwing here prevents opening an
        // output stream on a null URI.
        Uri partUri = contentResolver.insert(partsUri, contentValues);
        if (partUri == null) {
            throw new IllegalStateException("Uri not defined? Did it fail to insert?");
        }

        //Set the data of the part and copy it to the db
        if (inputStream != null && !ContentType.isTextType(contentType) && !contentType.equals(ContentType.APP_SMIL)) {
            // Runs only for non-text, non-SMIL types, which are exactly the cases whose stream was
            // not consumed above.
            StreamUtil.copy(inputStream, new BufferedOutputStream(contentResolver.openOutputStream(partUri)));
        }

        return partUri;
    }

    /**
     * Reads the whole stream, closes it through getBytes, and decodes it with the default charset.
     */
    private static String streamToString(InputStream inputStream) throws IOException {
        byte[] bytes = getBytes(inputStream);
        return new String(bytes);
    }

    /**
     * Generates the SMIL layout, then writes parts with the storage layout that matches the
     * platform version.
     */
    private static void setMmsParts(ContentResolver contentResolver, Mms mms) throws IOException {
        String smilString = null;

        // A SMIL generation failure is only logged; smilString stays null and both part writers
        // then skip the SMIL row but still insert the other parts.
        try {
            smilString = SmilParser.mmsToSmil(mms);
        } catch (Exception e) {
            LOGGER.error("==X Unable to insert the Smil part into the DB.", e);
        }

        // Before Eclair, part data always goes to the part's stream; afterwards text and SMIL go
        // to the text column.
        if (PhoneUtil.isPreEclair()) {
            setPreEclairParts(contentResolver, mms, smilString);
        } else {
            setPostEclairParts(contentResolver, mms, smilString);
        }
    }

    /**
     * Pre-Eclair writer: a part row is inserted first, then its bytes are streamed into that row.
     */
    private static void setPreEclairParts(ContentResolver contentResolver, Mms mms, String smilString) {
        // With no parts the method returns before the SMIL check, so no SMIL row is written
        // either.
        if (mms == null || CollectionUtil.isNullOrEmpty(mms.getParts())) {
            return;
        }

        Uri partsUri = Uri.withAppendedPath(CONTENT_URI_MMS, mms.getId() + "/part");

        // The SMIL row uses seq -1 and cid "<smil>"; every content part uses seq 0.
        if (!StringUtil.isNullOrEmpty(smilString)) {
            Uri smilUri = insertPreEclairPartsRecord(contentResolver, partsUri, mms.getId(), -1, ContentType.APP_SMIL, "<smil>", "smil.xml");
            savePartData(contentResolver, smilUri, getStream(smilString));
            LOGGER.debug("==> Inserted smil portion of mms parts. Uri returned:" + smilUri);
        }


        Uri uri = null;

        // Only text and image parts are stored; any other type leaves uri null and is logged as a
        // failure.
        for (MmsPart part : mms.getParts()) {
            // Every text subtype is stored as text/plain, while image parts keep their own type.
            if (ContentType.isTextType(part.getContentType())) {
                uri = insertPreEclairPartsRecord(contentResolver, partsUri, mms.getId(), 0, ContentType.TEXT_PLAIN, "<" + part.getResourceName() + ">", part.getResourceName());
            } else if (ContentType.isImageType(part.getContentType())) {
                uri = insertPreEclairPartsRecord(contentResolver, partsUri, mms.getId(), 0, part.getContentType(), "<" + part.getResourceName() + ">", part.getResourceName());
            }

            // The cid wraps the resource name in angle brackets, for example "<photo.jpg>".
            if (null != uri) {
                savePartData(contentResolver, uri, part.getResource());
                LOGGER.debug("==> Part inserted successfully into the DB.");
                // Reset so a part of another type is not written through the previous part's URI.
                uri = null;
            } else {
                LOGGER.error("==X Failed to insert a part into the DB.");
            }
        }
    }

    /**
     * A null text gives an empty stream instead of throwing; bytes use the default charset.
     */
    public static InputStream getStream(String text) {
        return new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes());
    }

    /**
     * Post-Eclair writer: one row per part with no type filter, plus a leading SMIL row when SMIL
     * text exists.
     */
    private static void setPostEclairParts(ContentResolver contentResolver, Mms mms, String smilString) throws IOException {
        Uri partsUri = Uri.withAppendedPath(CONTENT_URI_MMS, mms.getId() + "/part");

        // An IOException while writing SMIL is logged and rethrown, so createDraftMms stops before
        // any content parts or addresses are written.
        if (StringUtil.exists(smilString)) {
            try {
                Uri smilUri = insertPostEclairPartsRecord(contentResolver, partsUri, mms.getId(), -1, ContentType.APP_SMIL, "<smil>", "smil.xml", getStream(smilString));
                LOGGER.debug("==> Inserted smil portion of mms parts. Uri returned:" + smilUri);
            } catch (IOException e) {
                LOGGER.error("Exception inserting smil", e);
                throw e;
            }
        }

        // Each part's stream is read to the end or copied here, so it cannot be reused after
        // createDraftMms.
        for (MmsPart part : mms.getParts()) {
            insertPostEclairPartsRecord(contentResolver, partsUri, mms.getId(), 0, part.getContentType(), "<" + part.getResourceName() + ">", part.getResourceName(), part.getResource());
        }
    }

    /**
     * Highest _id in the whole MMS table, with no filter.
     */
    public static synchronized long getMaxMmsId(Context context) throws Exception {
        return getMaxMmsId(context, null, null);
    }

    /**
     * Highest _id among outbound messages in msg_box 2 or 4.
     */
    public static synchronized int getMaxOutboundMmsId(Context context) throws Exception {
        return getMaxMmsId(context, SELECTION_MMS_PDU_OUTBOUND_LIST_BY_MSGBOX_2_AND_4, new String[]{MMS_TYPE_OUTBOUND});
    }

    /**
     * Despite its name, table is the selection clause and args are its bound values.
     */
    private static int getMaxMmsId(Context context, String table, String[] args) throws Exception {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI_MMS, PROJECTION_MAX_MMS_ID, table, args, null);

        // Reads the single MAX(_id) column from the one-row result.
        Integer maxId = CursorUtil.mapRow(cursor, SingleIntRowMapper.getInstance());

        // A null mapped value is reported as an exception, so callers never receive a default id.
        if (maxId == null) {
            throw new Exception("==X Failed to query for the max MMS");
        } else {
            return maxId;
        }
    }

    /**
     * Loads outbound messages in msg_box 2. A positive mmsId returns only newer rows; for example
     * mmsId 40 binds {"40", "128"}. Zero or a negative value returns all of them.
     */
    public static synchronized List<Mms> getOutboundMmsList(ContentResolver contentResolver, long mmsId) {
        String query = null;
        String[] args = null;
        if (mmsId > 0) {
            query = SELECTION_MMS_PDU_OUTBOUND_LIST_BY_ID;
            args = new String[]{Long.toString(mmsId), MMS_TYPE_OUTBOUND};
        } else {
            query = SELECTION_MMS_PDU_OUTBOUND_LIST;
            args = new String[]{MMS_TYPE_OUTBOUND};
        }

        return getMmsList(contentResolver, query, args);
    }

    /**
     * Each row is mapped by MmsRowMapper, which runs an address query and a part query per row and
     * opens every part's data, so the cost grows with the number of messages.
     */
    private static synchronized List<Mms> getMmsList(ContentResolver contentResolver, String table, String[] args) {
        Cursor cursor = contentResolver.query(CONTENT_URI_MMS, PROJECTION_MMS_PDU_LIST, table, args, null);

        return CursorUtil.mapList(cursor, new MmsRowMapper(contentResolver));
    }

    /**
     * Finds the newest inbound message with the header's transaction id. The returned message's
     * addresses are merged into that same header object, which is then reused as the message
     * header.
     */
    public static synchronized Mms getMmsDetails(ContentResolver contentResolver, MmsHeader header) {
        // Arguments follow SELECTION_MMS_PDU's column order: message type first, then transaction
        // id.
        Cursor cursor = contentResolver.query(CONTENT_URI_MMS, PROJECTION_MMS_PDU, SELECTION_MMS_PDU, new String[]{MMS_TYPE_INBOUND, header.getTransactionId()}, null);
        return CursorUtil.mapRow(cursor, new MmsDetailsRowMapper(contentResolver, header));
    }

    /**
     * Builds a fresh header from the addr table only.
     */
    private static synchronized MmsHeader getMmsHeaders(ContentResolver contentResolver, long mid) {
        return getMmsHeaders(contentResolver, mid, null);
    }

    /**
     * Reads a message's addr rows into comma-joined to, cc and bcc lists plus one from address.
     * Values are set only on header fields that are still empty, so values already on mmsHeader
     * win. Returns null when the query gives no cursor.
     */
    private static synchronized MmsHeader getMmsHeaders(ContentResolver contentResolver, long mid, MmsHeader mmsHeader) {

        int pos = 0;
        StringBuilder ccSb = null, toSb = null, bccSb = null;
        String from = null;
        String address;

        // Column 0 is the address and column 1 its type, following PROJECTION_MMS_ADDRESS.
        Cursor cursor = contentResolver.query(Uri.parse("content://mms/" + Long.toString(mid) + "/addr"), PROJECTION_MMS_ADDRESS, SELECTION_MMS_ADDRESS, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            // pos walks columns 0 and 1 for each row and is reset at the end of the loop.
            while (cursor.moveToNext()) {
                // A null result after cleaning causes the row to be ignored whatever its type.
                address = StringUtil.safeCleanMobileNumber(cursor.getString(pos++));
                int type = cursor.getInt(pos++);

                if (type == MmsConstants.CC && null != address) {
                    if (null == ccSb) {
                        ccSb = new StringBuilder();
                    }
                    // Every address is prefixed by a comma, so TO rows "555" and "777" produce
                    // ",555,777".
                    ccSb.append(",").append(address);
                } else if (type == MmsConstants.TO && null != address) {
                    if (null == toSb) {
                        toSb = new StringBuilder();
                    }
                    toSb.append(",").append(address);
                } else if (type == MmsConstants.BCC && null != address) {
                    if (null == bccSb) {
                        bccSb = new StringBuilder();
                    }
                    bccSb.append(",").append(address);
                } else if (type == MmsConstants.FROM && null != address) {
                    // Only the first from address is kept when several rows have the from type.
                    if (null == from) {
                        from = address;
                    }
                }
                pos = 0;
            }
        } finally {
            cursor.close();
        }

        // Without a header argument, a new header is created and holds only the address fields.
        if (null == mmsHeader) {
            mmsHeader = new MmsHeader();
        }

        // A list is applied only when rows of that type existed and the header field is null or
        // empty.
        if (null != toSb && StringUtil.isNullOrEmpty(mmsHeader.getTo())) {
            mmsHeader.setTo(toSb.toString());
        }
        if (null != ccSb && StringUtil.isNullOrEmpty(mmsHeader.getCc())) {
            mmsHeader.setCc(ccSb.toString());
        }
        if (null != bccSb && StringUtil.isNullOrEmpty(mmsHeader.getBcc())) {
            mmsHeader.setBcc(bccSb.toString());
        }
        if (null != from && StringUtil.isNullOrEmpty(mmsHeader.getFrom())) {
            mmsHeader.setFrom(from);
        }

        return mmsHeader;
    }

    /**
     * Returns {cc list, to list}, each entry followed by "; ", for example TO rows "555" and "777"
     * give "555; 777; ". Returns null when the query yields no cursor.
     */
    private static String[] getCcBcc(Context context, long mid) {
        String[] retVal = null;
        int pos = 0;
        StringBuilder toSb = new StringBuilder();
        StringBuilder ccSb = new StringBuilder();

        // Same addr query and column order as getMmsHeaders, but addresses are kept raw and null
        // becomes "".
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + Long.toString(mid) + "/addr"), PROJECTION_MMS_ADDRESS, SELECTION_MMS_ADDRESS, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(pos++);
                    if (address == null) {
                        address = "";
                    }
                    int type = cursor.getInt(pos++);

                    // Rows of any type other than cc or to are ignored.
                    if (type == MmsConstants.CC) {
                        ccSb.append(address).append("; ");
                    } else if (type == MmsConstants.TO) {
                        toSb.append(address).append("; ");
                    }

                    pos = 0;
                }
            } finally {
                cursor.close();
            }

            // Index 0 is always the cc list and index 1 the to list; either may be an empty
            // string.
            retVal = new String[2];
            retVal[0] = ccSb != null ? ccSb.toString() : "";
            retVal[1] = toSb != null ? toSb.toString() : "";
        }

        return retVal;
    }

    /**
     * Loads all part rows whose mid matches the message id, opening each part's data through
     * MmsPartRowMapper.
     */
    private static List<MmsPart> getMmsParts(ContentResolver contentResolver, long id) {
        Cursor cursor = contentResolver.query(CONTENT_URI_MMS_PART,
                PROJECTION_MMS_PARTS, SELECTION_MMS_PARTS, new String[]{Long.toString(id)}, null);


        return CursorUtil.mapList(cursor, new MmsPartRowMapper(contentResolver));
    }

    /**
     * Reads the data of a part. After Eclair, text and smil parts are stored in the text column.
     */
    public static InputStream getPartData(ContentResolver contentResolver, String contentType, long partId) throws IOException {
        // Data is read from the part stream on pre-Eclair devices for every type, matching how
        // setPreEclairParts wrote it.
        if (PhoneUtil.isPreEclair()) {
            return getMmsPartData(contentResolver, partId);
        } else {
            // After Eclair, text and SMIL parts are read from the text column; a null text gives
            // an empty stream through getStream.
            if (ContentType.isTextType(contentType) || ContentType.APP_SMIL.equals(contentType)) {
                String partText = getMmsPartText(contentResolver, partId);
                return getStream(partText);
            } else {
                return getMmsPartData(contentResolver, partId);
            }
        }
    }

    private static String getMmsPartText(ContentResolver contentResolver, long partId) {
        Cursor cursor = contentResolver.query(Uri.parse(
                CONTENT_URI_MMS_PART + Long.toString(partId)),
                new String[]{PartColumns.TEXT}, null, null, null);

        return CursorUtil.mapRow(cursor, SingleStringRowMapper.getInstance());
    }


    /**
     * Opens the stored bytes of one part; the caller owns the returned stream and must close it.
     */
    private static InputStream getMmsPartData(ContentResolver contentResolver, long partId) throws IOException {
        Uri partURI = Uri.parse(CONTENT_URI_MMS_PART + Long.toString(partId));
        return new BufferedInputStream(contentResolver.openInputStream(partURI));
    }


    /**
     * Reads the stream to its end in 256-byte chunks and returns all bytes; an empty stream yields
     * an empty array.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = new byte[256];

        int bytesRead;
        // read returns -1 only at end of stream, so a short read just copies fewer bytes and loops
        // again.
        while ((bytesRead = is.read(bytes, 0, bytes.length)) != -1) {
            bos.write(bytes, 0, bytesRead);
        }

        bos.flush();
        // Closes the caller's stream; callers must not read from it afterwards.
        is.close();
        return bos.toByteArray();
    }

    /**
     * A null message is ignored.
     */
    public static void closeAllInputStreams(Mms mms) {
        if (mms != null) {
            closeAllInputStreams(mms.getParts());
        }
    }

    /**
     * Null or empty collections, null parts and parts without a resource are skipped. A close
     * failure is logged, and the loop continues with the next part.
     */
    public static void closeAllInputStreams(Collection<MmsPart> parts) {
        if (!CollectionUtil.isNullOrEmpty(parts)) {
            for (MmsPart part : parts) {
                // Check to make sure we have a valid resource here
                if (part != null && part.getResource() != null) {
                    try {
                        part.getResource().close();
                    } catch (IOException e) {
                        LOGGER.warn("Exception closing inputStream", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the stream into the part's storage. Failures are only logged, so pre-Eclair part
     * writing continues after a failed attachment.
     */
    private static void savePartData(ContentResolver contentResolver, Uri uri, InputStream inputStream) {
        try {
            StreamUtil.copy(inputStream, new BufferedOutputStream(contentResolver.openOutputStream(uri)));
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to save MMS attachement!", e);
        } catch (IOException e) {
            LOGGER.error("Unable to save MMS attachement!", e);
        }
    }

    /**
     * Wraps a single recipient in a set; a null or empty recipient throws before any query runs.
     */
    public static synchronized long getOrCreateThreadId(ContentResolver contentResolver, String recipient) throws Exception {
        if (StringUtil.isNullOrEmpty(recipient)) {
            throw new Exception("Invalid arguments, null or empty");
        }

        Set<String> recipientSet = new HashSet<String>();
        recipientSet.add(recipient);

        return getOrCreateThreadId(contentResolver, recipientSet);
    }

    public static synchronized long getOrCreateThreadId(ContentResolver contentResolver, Set<String> recipients) throws Exception {
        if (CollectionUtil.isNullOrEmpty(recipients)) {
            throw new Exception("Invalid arguments, null or empty");
        }

        Uri.Builder uriBuilder = CONTENT_URI_THREAD_ID.buildUpon();

        // One recipient parameter is appended per address, and the set has already removed
        // duplicates.
        for (String recipient : recipients) {
            uriBuilder.appendQueryParameter(THREAD_RECIPIENT_QUERY, recipient);
        }

        Uri uri = uriBuilder.build();

        LOGGER.debug("==> Thread URI: " + uri);

        Cursor cursor = contentResolver.query(uri, PROJECTION_ID, null, null, null);
        // The first column of the result row holds the thread id.
        Long value = CursorUtil.mapRow(cursor, SingleLongRowMapper.getInstance());

        if (value == null) {
            throw new Exception("==X Failed to get or create a thread for URI: ");
        }

        return value;
    }

    /**
     * Parses the raw PDU bytes in the intent's "data" extra into a header and accepts only
     * messages whose type is 130.
     */
    public static MmsHeader getMmsHeader(Intent intent) throws Exception {
        MmsHeader mmsHeader = getPduHeaders(intent.getByteArrayExtra("data"));

        if (mmsHeader == null) {
            // A header of any other type is rejected by throwing rather than returned.
            return null;
        } else if (mmsHeader.getMmsType() != 130) {
            // 130 is a notification indication
            throw new Exception("Not the correct type");
        }

        return mmsHeader;
    }


    /**
     * Parses only the PDU headers from the byte array; the message body is not read.
     */
    private static MmsHeader getPduHeaders(byte[] pduData) throws InvalidArgumentException {

        PduParser pp = new PduParser();

        PduHeaders pduHeaders = pp.parseHeaders(new ByteArrayInputStream(pduData));

        return parseHeaders(pduHeaders);
    }

    /**
     * Copies selected PDU header fields into an MmsHeader; text fields are decoded with the
     * default charset and stay null when absent.
     */
    private static MmsHeader parseHeaders(PduHeaders pduHeaders) throws InvalidArgumentException {
        AndroidCollectionUtil.assertNotNullEmpty(pduHeaders);

        // Numeric arguments here are PDU header field codes passed as-is to PduHeaders.
        byte[] transactionIdEncoded = pduHeaders.getTextString(152);
        String transactionId = null != transactionIdEncoded ? new String(transactionIdEncoded) : null;

        byte[] contentLocationEncoded = pduHeaders.getTextString(131);
        String contentLocation = null != contentLocationEncoded ? new String(contentLocationEncoded) : null;

        long expiry = pduHeaders.getLongInteger(136);

        long messageSize = pduHeaders.getLongInteger(142);

        byte[] messageClassEncoded = pduHeaders.getTextString(138);
        String messageClass = null != messageClassEncoded ? new String(messageClassEncoded) : null;

        int mmsVersion = pduHeaders.getOctet(141);

        int mmsType = pduHeaders.getOctet(140);

        // The FROM constant doubles as the header field code for the sender, which is read as an
        // encoded string value.
        EncodedStringValue from = pduHeaders.getEncodedStringValue(MmsConstants.FROM);
        String fromString = null;
        if (from != null) {
            fromString = from.getString();
        }

        return new MmsHeader(fromString, transactionId, expiry, messageClass, mmsVersion, mmsType, messageSize, contentLocation);
    }

    /**
     * Direction is derived from the m_type column, so the cursor must include that column.
     */
    private static void setDirection(Mms mms, Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex(PduColumns.MESSAGE_TYPE));

        // Type 132 gives direction 0; any other value, including 128, gives 1.
        if (type == Integer.valueOf(MMS_TYPE_INBOUND)) {
            mms.setDirection(0);
        } else { // this will be only outbound
            mms.setDirection(1);
        }
    }

    /**
     * Collects to, cc and bcc into one set so a recipient listed twice counts once, then links the
     * message to the matching thread. When all three are empty, getOrCreateThreadId throws.
     */
    public static void updateThreadId(ContentResolver contentResolver, Mms mms) throws Exception {
        if (mms == null || mms.getHeader() == null) {
            return;
        }

        // Each set may be null or empty; both are skipped below.
        Set<String> toSet = mms.getHeader().getToAsSet();
        Set<String> ccSet = mms.getHeader().getCcAsSet();
        Set<String> bccSet = mms.getHeader().getBccAsSet();

        Set<String> recipientSet = new HashSet<String>();

        if (!CollectionUtil.isNullOrEmpty(toSet)) {
            recipientSet.addAll(toSet);
        }

        if (!CollectionUtil.isNullOrEmpty(ccSet)) {
            recipientSet.addAll(ccSet);
        }

        if (!CollectionUtil.isNullOrEmpty(bccSet)) {
            recipientSet.addAll(bccSet);
        }

        // Throws instead of returning when the provider gives no row.
        long threadId = getOrCreateThreadId(contentResolver, recipientSet);

        // A non-positive id leaves the message's thread unchanged and only logs.
        if (threadId > 0) {
            updateMmsThreadId(contentResolver, mms.getId(), threadId);
        } else {
            LOGGER.warn("=={ Thread not found! was unable to find or create a conversation thread");
        }
    }

    /**
     * Sends a saved draft: the message must already have a provider id from createDraftMms.
     */
    public static void send(Context context, Timer timer, Mms mms) throws Exception {
        // The id check runs first, so an unsaved message never reaches the outbox.
        if (mms == null || mms.getId() <= 0) {
            throw new RuntimeException("The mms object was null/new. Please save it before sending!");
        }

        // The row moves to the outbox before any trigger, so either trigger path finds it there.
        setMessageAsPending(context.getContentResolver(), mms.getId());

        try {
            // Any exception, including an unknown strategy or a missing service, switches to the
            // airplane mode fallback.
            triggerMmsUsingTransactionService(context);
        } catch (Exception e) {
            LOGGER.error("Exception triggering transaction service", e);
            // The fallback does not report errors back to the caller.
            triggerMmsUsingAirplaneMode(context, timer);
        }
    }

    /**
     * Turns airplane mode on now and schedules turning it off after SLEEP_MILLI_SECONDS on the
     * given timer, so the device is offline for about 10 seconds.
     */
    private static void triggerMmsUsingAirplaneMode(final Context context, Timer timer) {
        AndroidUtil.setAirplaneMode(context, true);

        // The timer task keeps the context to switch the mode back when it fires.
        timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                AndroidUtil.setAirplaneMode(context, false);
            }
        }, SLEEP_MILLI_SECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the messaging service chosen by the cached strategy with an explicit component
     * intent.
     */
    private static void triggerMmsUsingTransactionService(Context context) throws Exception {
        String packageName;
        String className;
        // Loads the strategy from preferences on first use, so a preference read may happen here.
        int strategy = getStrategy(context);

        // Strategy 2 and strategy 1 select different service packages; any other value throws,
        // which send() handles with the fallback.
        switch (strategy) {
            case BLUR_STRATEGY:
                packageName = "com.motorola.blur";
                className = "com.motorola.blur.conversations.transaction.TransactionService";
                break;
            case BASE_STRATEGY:
                packageName = "com.android.mms";
                className = "com.android.mms.transaction.TransactionService";
                break;
            default:
                throw new Exception("No valid strategy found to process the MMS in the TransactionService");
        }

        // The other package's TransactionService is looked up and named by class name in an
        // explicit Intent, so none of its code is loaded here. A missing package or service
        // throws, which send() handles.
        ComponentName transactionService = new ComponentName(packageName, className);
        context.getPackageManager().getServiceInfo(transactionService, 0);

        // The intent carries no extras; the service is only started so it processes messages
        // already in the outbox.
        context.startService(new Intent().setComponent(transactionService));
    }

    /**
     * Returns the cached strategy, loading it from the preferences and falling back to the base strategy.
     */
    private static int getStrategy(Context context) {
        // A positive value is a strategy that was already loaded in this process.
        if (CURRENT_STRATEGY > 0) {
            return CURRENT_STRATEGY;
        }

        // Only reached when the cache is below 1, so the stored preference is read.
        if (CURRENT_STRATEGY < BASE_STRATEGY) {
            SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(context);

            // The result of the preference read replaces the cache directly.
            CURRENT_STRATEGY = sharedPreferencesManager.getInt(MMS_STRATEGY);

            // An unset or invalid stored value is replaced by the base strategy and written back,
            // so later starts read 1.
            if (CURRENT_STRATEGY < BASE_STRATEGY) {
                // Set base, so we have something
                CURRENT_STRATEGY = BASE_STRATEGY;
                sharedPreferencesManager.putInt(MMS_STRATEGY, CURRENT_STRATEGY);
            }
        }

        if (CURRENT_STRATEGY < BASE_STRATEGY) {
            CURRENT_STRATEGY = BLUR_STRATEGY;
            SharedPreferencesManager.getInstance(context).putInt(MMS_STRATEGY, CURRENT_STRATEGY);
        }

        return CURRENT_STRATEGY;
    }

    /**
     * Address type codes written to and read from the addr table's type column; FROM is also used
     * as a PDU header field code in parseHeaders.
     */
    private static class MmsConstants {
        public static final int BCC = 129;
        public static final int CC = 130;
        public static final int FROM = 137;
        public static final int TO = 151;
    }

    /**
     * Column names of the MMS message table that are used in this class's projections, selections
     * and inserts.
     */
    private static class PduColumns {
        public static final String ID = "_id";
        public static final String MESSAGE_TYPE = "m_type";
        public static final String THREAD_ID = "thread_id";
        public static final String TRANSACTION_ID = "tr_id";
        public static final String CONTENT_LOCATION = "ct_l";
        public static final String CONTENT_CLASS = "ct_cls";
        public static final String EXPIRY = "exp";
        public static final String DATE = "date";
        public static final String SUBJECT = "sub";
        public static final String SUBJECT_CS = "sub_cs";
        public static final String MSG_BOX = "msg_box";
        public static final String MESSAGE_CLASS = "m_cls";
        public static final String MESSAGE_SIZE = "m_size";
        public static final String READ = "read";
        public static final String MMS_VERSION = "v";
        public static final String CT_T = "ct_t";
    }

    /**
     * Column names of the MMS part table that are used when inserting and reading parts.
     */
    private static class PartColumns {
        public static final String ID = "_id";
        public static final String CONTENT_TYPE = "ct";
        public static final String NAME = "name";
        public static final String MID = "mid";
        public static final String SEQ = "seq";
        public static final String CL = "cl";
        public static final String CHARACTER_SET = "chset";
        public static final String CID = "cid";
        public static final String FN = "fn";
        public static final String TEXT = "text";
        public static final String DATA = "_data";

    }

    /**
     * Column names of the per-message addr table.
     */
    private static class AddrColumns {

        public static final String MSG_ID = "msg_id";

        public static final String ADDRESS = "address";

        public static final String TYPE = "type";

        public static final String CHARSET = "charset";

    }

    /**
     * Maps one row of a PROJECTION_MMS_PDU_LIST query into a full Mms, loading addresses and parts
     * with extra queries per row.
     */
    public static class MmsRowMapper implements RowMapper<Mms> {

        private final ContentResolver contentResolver;

        /**
         * Private constructor, so only this class creates instances.
         */
        private MmsRowMapper(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public Mms mapRow(Cursor cursor) {
            Mms mms = new Mms();
            MmsHeader header = new MmsHeader();


            // Columns are looked up by name, so the cursor must contain every column read here.
            mms.setId(cursor.getInt(cursor.getColumnIndex(PduColumns.ID)));
            mms.setThreadId(cursor.getLong(cursor.getColumnIndex(PduColumns.THREAD_ID)));
            // The date column is stored in seconds; convert to milliseconds
            mms.setTimestamp(cursor.getLong(cursor.getColumnIndex(PduColumns.DATE)) * 1000);
            mms.setSubject(cursor.getString(cursor.getColumnIndex(PduColumns.SUBJECT)));

            header.setTransactionId(cursor.getString(cursor.getColumnIndex(PduColumns.TRANSACTION_ID)));
            // Expiry is converted from seconds to milliseconds the same way as the date.
            header.setExpiry(cursor.getLong(cursor.getColumnIndex(PduColumns.EXPIRY)) * 1000);
            header.setContentLocation(cursor.getString(cursor.getColumnIndex(PduColumns.CONTENT_LOCATION)));
            header.setMessageClass(cursor.getString(cursor.getColumnIndex(PduColumns.MESSAGE_CLASS)));
            header.setMessageSize(cursor.getLong(cursor.getColumnIndex(PduColumns.MESSAGE_SIZE)));
            header.setMmsType(cursor.getInt(cursor.getColumnIndex(PduColumns.MESSAGE_TYPE)));
            header.setMmsVersion(cursor.getInt(cursor.getColumnIndex(PduColumns.MMS_VERSION)));

            // The header already holds the row's PDU fields; only its empty address fields are
            // filled from the addr table.
            mms.setHeader(getMmsHeaders(contentResolver, mms.getId(), header));
            mms.setParts(getMmsParts(contentResolver, mms.getId()));

            setDirection(mms, cursor);

            return mms;
        }

    }

    /**
     * Maps the single row of getMmsDetails' aggregate query, with max(_id) in column 0 and the
     * remaining PROJECTION_MMS_PDU columns after it.
     */
    public static class MmsDetailsRowMapper implements RowMapper<Mms> {

        private final ContentResolver contentResolver;
        private final MmsHeader header;

        public MmsDetailsRowMapper(ContentResolver contentResolver, MmsHeader header) {
            this.contentResolver = contentResolver;
            this.header = header;
        }

        @Override
        public Mms mapRow(Cursor cursor) {
            int pos = 0;

            // max(_id) is null when no row matched, which becomes a null result.
            if (cursor.isNull(pos)) {
                return null;
            }

            Mms mms = new Mms();
            // Column 0 holds max(_id), which becomes the message id.
            mms.setId(cursor.getInt(pos++));
            mms.setThreadId(cursor.getInt(cursor.getColumnIndex(PduColumns.THREAD_ID)));
            mms.setTimestamp(cursor.getLong(cursor.getColumnIndex(PduColumns.DATE)) * 1000);
            mms.setSubject(cursor.getString(cursor.getColumnIndex(PduColumns.SUBJECT)));
            // Parts are loaded before the header, and the header passed to the constructor is
            // filled in place.
            mms.setParts(getMmsParts(contentResolver, mms.getId()));
            mms.setHeader(getMmsHeaders(contentResolver, mms.getId(), header));

            setDirection(mms, cursor);

            return mms;
        }
    }

    /**
     * Maps a part row and opens its data stream, choosing text column or part stream through
     * getPartData.
     */
    private static class MmsPartRowMapper implements RowMapper<MmsPart> {
        private final ContentResolver contentResolver;

        public MmsPartRowMapper(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public MmsPart mapRow(Cursor cursor) {
            MmsPart result = new MmsPart();
            result.setContentType(cursor.getString(cursor.getColumnIndex(PartColumns.CONTENT_TYPE)));
            result.setPartId(cursor.getLong(cursor.getColumnIndex(PartColumns.ID)));
            result.setResourceName(cursor.getString(cursor.getColumnIndex(PartColumns.NAME)));

            // If the data cannot be opened, the part is still returned, without a resource, and
            // the error is only logged.
            try {
                result.setResource(getPartData(contentResolver, result.getContentType(), result.getPartId()));
            } catch (Exception e) {
                LOGGER.error("Got exception trying to get the part data", e);
            }

            return result;
        }
    }
}
