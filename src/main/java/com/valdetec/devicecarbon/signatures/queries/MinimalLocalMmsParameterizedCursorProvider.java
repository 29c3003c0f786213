package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.valdetec.cursors.ParameterizedCursorProviderBase;

/**
 * Reads _id, thread_id, read and date from the platform MMS store, in Telephony's default MMS
 * order.
 */
public class MinimalLocalMmsParameterizedCursorProvider extends ParameterizedCursorProviderBase{

    public static final String SELECTION_BY_ID = Telephony.Mms._ID + "=?";

    public static Uri URI = Telephony.Mms.CONTENT_URI;
    public static String SORT_ORDER = Telephony.Mms.DEFAULT_SORT_ORDER;
    public static String[] PROJECTION = new String[]{
            Telephony.Mms._ID,
            Telephony.Mms.THREAD_ID,
            Telephony.Mms.READ,
            Telephony.Mms.DATE
    };

    static ParameterizedCursorProviderBase instance = null;

    public MinimalLocalMmsParameterizedCursorProvider() {
        super(URI, PROJECTION, SORT_ORDER);
    }

    public static ParameterizedCursorProviderBase getInstance() {
        if(instance == null) {
            instance = new MinimalLocalMmsParameterizedCursorProvider();
        }
        return instance;
    }

    /**
     * Looks up a single MMS row by its platform _id.
     */
    public Cursor getById(ContentResolver resolver, int id) {
        return getCursor(resolver, SELECTION_BY_ID, String.valueOf(id));
    }
}
