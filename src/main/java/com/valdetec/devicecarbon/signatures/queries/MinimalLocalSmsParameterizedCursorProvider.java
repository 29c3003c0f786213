/*
 * Builds cursors over the platform SMS content provider through the base class, always against the
 * SMS content URI and, by default, with a narrow projection of id, thread id, read flag and date
 * in the provider's default sort order. Callers pass a ContentResolver plus bind arguments that
 * fill the ? placeholders of one of the selection strings, in order. getInstance creates one
 * instance on its first call and returns that same instance afterwards.
 */
package com.valdetec.devicecarbon.signatures.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.valdetec.cursors.ParameterizedCursorProvider;
import com.valdetec.cursors.ParameterizedCursorProviderBase;

public class MinimalLocalSmsParameterizedCursorProvider extends ParameterizedCursorProviderBase {

    public static final Uri URI = Sms.CONTENT_URI;

    public static final String SELECTION_BY_ID = Sms._ID + " = ?";
    public static final String SELECTION_BY_ADDRESS_AND_BODY = Sms.ADDRESS + " = ? AND " + Sms.BODY + " = ?";
    public static final String SELECTION_LIKE_ADDRESS_AND_BODY = Sms.ADDRESS + " LIKE ? AND " + Sms.BODY + " = ?";
    /**
     * Bind arguments go in placeholder order: the inclusive date lower bound first, then the
     * address pattern, then the exact body.
     */
    public static final String SELECTION_BY_ADDRESS_AND_BODY_AFTER_DATE = Sms.DATE + " >= ? AND " + Sms.ADDRESS + " LIKE ? AND " + Sms.BODY + " = ?";

    public static final String SORT_ORDER = Sms.DEFAULT_SORT_ORDER;
    public static final String[] PROJECTION = new String[]{Sms._ID, Sms.THREAD_ID, Sms.READ, Sms.DATE};

    static ParameterizedCursorProvider instance = null;

    public MinimalLocalSmsParameterizedCursorProvider() {
        super(URI, PROJECTION, SORT_ORDER);
    }

    /**
     * Keeps the SMS URI fixed but lets subclasses choose their own projection and sort order.
     */
    protected MinimalLocalSmsParameterizedCursorProvider(final String[] projection, final String sortOrder) {
        super(URI, projection, sortOrder);
    }

    public static ParameterizedCursorProvider getInstance() {
        if (instance == null) {
            instance = new MinimalLocalSmsParameterizedCursorProvider();
        }

        return instance;
    }

    public Cursor getById(final ContentResolver contentResolver, final int id) {
        return getCursor(contentResolver, SELECTION_BY_ID, String.valueOf(id));
    }

    public Cursor getByAddressAndBody(final ContentResolver contentResolver, final String address, final String body) {
        return getCursor(contentResolver, SELECTION_BY_ADDRESS_AND_BODY, address, body);
    }

}
