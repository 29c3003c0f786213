package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProvider;
import com.valdetec.cursors.ParameterizedPreparedQuery;
import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.cursors.RowMapper;
import com.valdetec.cursors.SingleIntRowMapper;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.util.StringUtil;

import java.util.List;

/**
 * Prepared queries over two sources: the carbon signature table through getInstance, and the
 * platform SMS store through getFullInstance, each paired with its matching row mapper.
 */
public class CarbonSignatureParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<CarbonSignature> {

    public CarbonSignatureParameterizedPreparedQuery(ParameterizedCursorProvider parameterizedCursorProvider,
                                             RowMapper<CarbonSignature> rowMapper) {

        super(parameterizedCursorProvider, rowMapper);
    }

    public CarbonSignatureParameterizedPreparedQuery(ParameterizedCursorProvider parameterizedCursorProvider) {

        this(parameterizedCursorProvider, CarbonSignatureRowMapper.getInstance());
    }

    public CarbonSignatureParameterizedPreparedQuery() {

        this(CarbonSignatureParameterizedCursorProvider.getInstance());
    }

    /**
     * Both singletons are created on first access and then reused.
     */
    protected static CarbonSignatureParameterizedPreparedQuery INSTANCE = null;

    protected static CarbonSignatureParameterizedPreparedQuery FULL_INSTANCE = null;

    public static ParameterizedPreparedQuery<CarbonSignature> getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CarbonSignatureParameterizedPreparedQuery();
        }
        return INSTANCE;
    }

    public static ParameterizedPreparedQuery<CarbonSignature> getFullInstance() {
        if (FULL_INSTANCE == null) {
            FULL_INSTANCE = new CarbonSignatureParameterizedPreparedQuery(FullLocalSmsParameterizedCursorProvider.getInstance(), FullLocalSmsCarbonSignatureRowMapper.getInstance());
        }
        return FULL_INSTANCE;
    }

    /**
     * Gets a CarbonSignature by MESSAGE_ID.
     */
    public static CarbonSignature getById(ContentResolver resolver, int id) {
        // Matches msg_id in the carbon table; only the first matching row is mapped.
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getInstance();

        return CursorUtil.mapRow(resolver, preparedQuery, CarbonSignatureParameterizedCursorProvider.SELECTION_BY_MESSAGE_ID, String.valueOf(id));
    }

    /**
     * Gets a CarbonSignature by MESSAGE_ID.
     */
    public static CarbonSignature getById(ContentResolver resolver, long id) {
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getInstance();

        return CursorUtil.mapRow(resolver, preparedQuery, CarbonSignatureParameterizedCursorProvider.SELECTION_BY_MESSAGE_ID, String.valueOf(id));
    }

    /**
     * Gets a CarbonSignature from the local sms store by its message id.
     */
    public static CarbonSignature getByMessageId(ContentResolver resolver, int id) {
        // The id is the platform SMS _id; the selection also excludes rows with a non-null
        // protocol.
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = CarbonSignatureParameterizedPreparedQuery.getFullInstance();

        return CursorUtil.mapRow(resolver, preparedQuery, FullLocalSmsParameterizedCursorProvider.SELECTION_BY_ID, String.valueOf(id));
    }

    /**
     * Gets a fully inflated CarbonSignature by the message id of the given signature.
     */
    public static CarbonSignature getByCarbonSignature(ContentResolver resolver, CarbonSignature signature) {
        // A null signature yields null without a query; otherwise its messageId is used as the SMS
        // _id.
        return signature == null ? null : getByMessageId(resolver, signature.messageId);
    }

    /**
     * Retrieves all CarbonSignatures.
     */
    public static List<CarbonSignature> listAll(ContentResolver resolver) {
        // Reads the platform SMS store, newest date first, not the carbon table.
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getFullInstance();

        return CursorUtil.mapList(resolver, preparedQuery, null);
    }

    /**
     * Retrieves both inbound and outbound messages by handset key.
     */
    public static List<CarbonSignature> listByHandsetKey(ContentResolver resolver, String handsetKey) {
        // Results are capped at 150 by the default sort order, highest _id first.
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getInstance();

        return CursorUtil.mapList(resolver, preparedQuery,
                CarbonSignatureParameterizedCursorProvider.SELECTION_BY_HANDSET_KEY,
                handsetKey);
    }

    /**
     * Retrieves both inbound and outbound messages by threadId.
     */
    public static List<CarbonSignature> listByThreadId(ContentResolver resolver, long threadId) {
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getInstance();

        return CursorUtil.mapList(resolver, preparedQuery,
                CarbonSignatureParameterizedCursorProvider.SELECTION_BY_THREAD_ID,
                String.valueOf(threadId));
    }

    /**
     * Only rows in the thread with read = 0, capped at 150 like the other carbon-table lists.
     */
    public static List<CarbonSignature> listUnreadByThreadId(ContentResolver resolver, long threadId) {
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery = getInstance();

        return CursorUtil.mapList(resolver, preparedQuery,
                CarbonSignatureParameterizedCursorProvider.SELECTION_BY_THREAD_ID_AND_UNREAD,
                String.valueOf(threadId));
    }

    public static CarbonSignature getByIdFromSms(ContentResolver resolver, String messageId) {
        ParameterizedPreparedQuery<CarbonSignature> preparedQuery =
                CarbonSignatureParameterizedPreparedQuery.getFullInstance();

        return CursorUtil.mapRow(resolver,
                preparedQuery, FullLocalSmsParameterizedCursorProvider.SELECTION_BY_ID, messageId);
    }

    /**
     * Returns sent SMS rows whose _id is greater than afterId, newest date first; afterId itself
     * is excluded.
     */
    public static List<CarbonSignature> getMostRecentOutboundMessages(ContentResolver contentResolver, String afterId) {
        ParameterizedPreparedQuery<CarbonSignature> parameterizedPreparedQuery =
                CarbonSignatureParameterizedPreparedQuery.getFullInstance();

        return CursorUtil.mapList(contentResolver, parameterizedPreparedQuery,
                                  FullLocalSmsParameterizedCursorProvider.SELECTION_BY_OUTBOUND_AFTER_ID, afterId);
    }

    /**
     * Finds the SMS row with this _id only if it is a sent message with a null protocol.
     */
    public static CarbonSignature getOutboundById(ContentResolver contentResolver, String id) {
        ParameterizedPreparedQuery<CarbonSignature> parameterizedPreparedQuery =
                CarbonSignatureParameterizedPreparedQuery.getFullInstance();

        return CursorUtil.mapRow(contentResolver, parameterizedPreparedQuery,
                                 FullLocalSmsParameterizedCursorProvider.SELECTION_BY_OUTBOUND_AND_ID, id);
    }

    /**
     * Gets the most recent carbonSignature id that we've seen, that was an outbound message.
     *
     * @return The most recently found message id, or 0 if we couldn't find anything.
     */
    public static int getMostRecentOutboundTrackedMessageId(final ContentResolver contentResolver) {
        // Projecting only msg_id and sorting by msg_id DESC LIMIT 1 leaves at most one row, the
        // one with the highest msg_id.
        final CarbonSignatureParameterizedCursorProvider cursorProvider = new CarbonSignatureParameterizedCursorProvider(CarbonSignatureParameterizedCursorProvider.PROJECTION_MESSAGE_ID, CarbonSignatureParameterizedCursorProvider.SORT_ORDER_BY_MESSAGE_ID_DESC);

        // Type "sms" and direction 0; direction 0 is what FullLocalSmsCarbonSignatureRowMapper
        // assigns to every message that is not in the inbox.
        final Cursor cursor = cursorProvider.getCursor(contentResolver, CarbonSignatureParameterizedCursorProvider.SELECTION_BY_TYPE_AND_DIRECTION, "sms", String.valueOf(0));

        final Integer integer = CursorUtil.mapRow(cursor, SingleIntRowMapper.getInstance());

        // if we're null, just return 0;
        if (integer != null) {
            return integer;
        }

        return 0;
    }

    /**
     * Gets the most recent local sms id that was an outbound message.
     *
     * @return The most recently found message id, or 0 if we couldn't find anything.
     */
    public static int getMostRecentOutboundLocalMessageId(final ContentResolver contentResolver) {
        // Reads the platform SMS store, highest _id first, at most one row.
        final MinimalLocalSmsParameterizedCursorProvider cursorProvider = new MinimalLocalSmsParameterizedCursorProvider(CarbonSignatureParameterizedCursorProvider.PROJECTION_ID, CarbonSignatureParameterizedCursorProvider.SORT_ORDER_BY_ID_DESC);

        // Type 2 is Telephony's MESSAGE_TYPE_SENT; rows that have a protocol are skipped.
        final Cursor cursor = cursorProvider.getCursor(contentResolver, FullLocalSmsParameterizedCursorProvider.SELECTION_BY_OUTBOUND);

        final Integer integer = CursorUtil.mapRow(cursor, SingleIntRowMapper.getInstance());

        // if we're null, just return 0;
        if (integer != null) {
            return integer;
        }

        return 0;
    }

    /**
     * Pages the carbon table by msg_id descending; for example, limit 20 and offset 40 yield the
     * 41st to 60th rows.
     */
    public static List<CarbonSignature> listAll(ContentResolver contentResolver, int limit, int offset) {
        CarbonSignatureParameterizedCursorProvider cursorProvider =
                new CarbonSignatureParameterizedCursorProvider(
                        CarbonSignatureParameterizedCursorProvider.PROJECTION,
                        StringUtil.join("msg_id DESC LIMIT ",
                                        limit,
                                        " OFFSET ",
                                        offset)
                );

        // A null selection applies no filter, so only the LIMIT and OFFSET bound the rows.
        Cursor cursor = cursorProvider.getCursor(contentResolver, null);

        return CursorUtil.mapList(cursor, CarbonSignatureRowMapper.getInstance());
    }
}
