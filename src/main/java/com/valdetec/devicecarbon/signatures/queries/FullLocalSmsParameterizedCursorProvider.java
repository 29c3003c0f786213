package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProvider;
import com.valdetec.cursors.ParametrisedCursorProviderAdapter;
import com.valdetec.cursors.SingleLongRowMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to support our signature implementation
 */
public class FullLocalSmsParameterizedCursorProvider implements ParameterizedCursorProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullLocalSmsParameterizedCursorProvider.class);

    /**
     * getCursor always uses this projection, regardless of the mapper the caller pairs it with.
     */
    public static final String[] PROJECTION = new String[]{"_id",
                                                           "thread_id",
                                                           "address",
                                                           "body",
                                                           "read",
                                                           "date",
                                                           "type"};

    public static final String[] COUNT_PROJECTION = {"count(*)"};

    public static final String[] MAX_ID_PROJECTION = {"max(_id)"};

    public static final String SORT_ORDER = "date DESC";

    public static final Uri URI = Telephony.Sms.CONTENT_URI;

    /**
     * Every selection here requires a null protocol column, so rows that have a protocol are never
     * returned.
     */
    public static final String SELECTION_BY_ID = "protocol is null AND _id=?";

    public static final String TOTAL_COUNT = "protocol is null limit ?";

    /**
     * Type 2 is Telephony.Sms.MESSAGE_TYPE_SENT.
     */
    public static final String SELECTION_BY_OUTBOUND = "protocol is null AND type = 2";

    public static final String SELECTION_BY_OUTBOUND_AND_ID = "protocol is null AND type = 2 AND _id=?";

    /**
     * The argument is an exclusive lower bound on _id.
     */
    public static final String SELECTION_BY_OUTBOUND_AFTER_ID = "protocol is null AND type = 2 AND _id>?";

    static FullLocalSmsParameterizedCursorProvider instance = null;

    /**
     * Mutable; changing it on the shared getInstance object changes the order for every caller.
     */
    protected String sortOrder;

    public FullLocalSmsParameterizedCursorProvider(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public FullLocalSmsParameterizedCursorProvider() {

        this(SORT_ORDER);
    }

    @Override
    public Cursor getCursor(ContentResolver resolver, String selection, String... selectionArgs) {
        return resolver.query(URI, PROJECTION, selection, selectionArgs, sortOrder);
    }

    public static FullLocalSmsParameterizedCursorProvider getInstance() {
        if (instance == null) {
            instance = new FullLocalSmsParameterizedCursorProvider();
        }
        return instance;
    }

    /**
     * Appends the path to the SMS content URI as one more segment before querying.
     */
    public Cursor getCursor(String path, ContentResolver resolver, String selection, String... selectionArgs) {
        return resolver.query(Uri.withAppendedPath(URI, path), PROJECTION, selection, selectionArgs, sortOrder);
    }

    /**
     * Counts every SMS row without the protocol filter that the selections above apply.
     */
    public long getTotalMessageCount(ContentResolver contentResolver) {

        Cursor cur = contentResolver.query(URI, COUNT_PROJECTION, null, null, null);

        return CursorUtil.mapRow(cur, SingleLongRowMapper.getInstance());
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Non-static inner class, so it needs an enclosing instance; it always delegates to the shared
     * getInstance provider.
     */
    public class FullLocalSmsDatabaseCursorProvider extends ParametrisedCursorProviderAdapter{
        public FullLocalSmsDatabaseCursorProvider(ParameterizedCursorProvider parameterizedCursorProvider, String selection, String[] selectionArgs){
            super(FullLocalSmsParameterizedCursorProvider.getInstance(),
                  selection,
                  selectionArgs);
        }
    }
}
