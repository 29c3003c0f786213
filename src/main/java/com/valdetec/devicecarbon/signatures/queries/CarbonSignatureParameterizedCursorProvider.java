package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProviderBase;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.util.StringUtil;

public class CarbonSignatureParameterizedCursorProvider extends ParameterizedCursorProviderBase {

    public static final String DATE_SORT_ORDER = "date DESC";
    public static final String SELECTION_BY_THREAD_ID = "thread_id=?";
    /**
     * read = 0 marks unread rows.
     */
    public static final String SELECTION_BY_THREAD_ID_AND_UNREAD = "thread_id=? AND read = 0";
    public static final String SELECTION_BY_MESSAGE_ID = "msg_id=?";

    /**
     * Full column list; CarbonSignatureRowMapper reads every column in it.
     */
    public static String[] PROJECTION = CarbonSignature.CarbonSignatureColumns.PROJECTION_ARRAY;
    public static String[] PROJECTION_ID = {"_id"};
    public static String[] PROJECTION_MESSAGE_ID = {"msg_id"};
    public static Uri URI = CarbonSignature.CarbonSignatureColumns.CONTENT_URI;
    /**
     * Android passes the sort order into ORDER BY, so appending LIMIT caps every default-order
     * query at the 150 highest _id rows.
     */
    public static final String DEFAULT_SORT_ORDER = StringUtil.join("_id DESC LIMIT ", 150);

    public static final String SELECTION_BY_HANDSET_KEY = String.format("%s=?", "handset_key");
    /**
     * Takes two arguments, type first, then direction.
     */
    public static final String SELECTION_BY_TYPE_AND_DIRECTION = CursorUtil.getSelection("type", "direction");

    /**
     * Only the single row with the highest msg_id comes back.
     */
    public static final String SORT_ORDER_BY_MESSAGE_ID_DESC = "msg_id DESC LIMIT 1";

    public static final String SORT_ORDER_BY_ID_DESC = "_id DESC LIMIT 1";

    /**
     * Shared default-projection instance, created on the first getInstance call and reused.
     */
    static CarbonSignatureParameterizedCursorProvider instance = null;

    public CarbonSignatureParameterizedCursorProvider(String[] projection, String sortOrder) {
        super(URI, projection, sortOrder);
    }

    public CarbonSignatureParameterizedCursorProvider(String[] projection) {
        this(projection, DEFAULT_SORT_ORDER);
    }

    public CarbonSignatureParameterizedCursorProvider() {
        this(PROJECTION);
    }

    public Cursor getCursorByHandsetKey(ContentResolver resolver, String handsetKey) {
        String selection = SELECTION_BY_HANDSET_KEY;
        String[] args = {String.valueOf(handsetKey)};

        return getCursor(resolver, selection, args);
    }

    public Cursor getCursorByMessageId(ContentResolver resolver, int messageId) {
        String selection = SELECTION_BY_MESSAGE_ID;
        String[] args = {String.valueOf(messageId)};

        return getCursor(resolver, selection, args);
    }

    /**
     * Matches the carbon row's own _id, not msg_id.
     */
    public Cursor getCursorById(ContentResolver resolver, int id) {
        String selection = "_id=?";
        String[] args = {String.valueOf(id)};

        return getCursor(resolver, selection, args);
    }

    public static CarbonSignatureParameterizedCursorProvider getInstance() {
        if (instance == null) {
            instance = new CarbonSignatureParameterizedCursorProvider();
        }
        return instance;
    }

}
