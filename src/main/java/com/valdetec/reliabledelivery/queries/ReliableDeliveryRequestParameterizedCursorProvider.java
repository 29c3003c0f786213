/*
 * Builds the content-provider queries for reliable delivery requests: a default-sorted shared
 * provider serves "all" and "by id" lookups, and a second shared provider sorted by priority with
 * a one-row limit serves the retryable lookup. The retryable lookup fills the strategy pattern and
 * two time cutoffs into SELECTION_BY_RETRYABLE. Each call returns an open Cursor that the caller
 * must map and close.
 */
package com.valdetec.reliabledelivery.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProviderBase;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;

public class ReliableDeliveryRequestParameterizedCursorProvider extends ParameterizedCursorProviderBase {

    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    // strategy matches, and either not retrying with an earlier last retry, or the last retry is too old
    public static final String SELECTION_BY_RETRYABLE = "strategy LIKE ? AND ((retrying=0 AND lastRetry<?) OR lastRetry<?)";

    /**
     * LIMIT is appended to the sort clause so the retryable query yields at most one row, the
     * lowest priority value with the newest _id breaking ties.
     */
    public static final String SORT_ORDER_BY_PRIORITY = "priority ASC, _id DESC LIMIT 1";

    public static String[] PROJECTION = ReliableDeliveryRequestColumns.PROJECTION_ARRAY;

    public static Uri URI = ReliableDeliveryRequestColumns.CONTENT_URI;

    public static final String SELECTION_BY_ID = CursorUtil.getSelection("_id");

    /**
     * Both shared providers are created lazily on first use and reused afterwards; INSTANCE uses
     * DEFAULT_SORT_ORDER.
     */
    private static volatile ReliableDeliveryRequestParameterizedCursorProvider INSTANCE = null;
    private static volatile ReliableDeliveryRequestParameterizedCursorProvider prioritySortedCursorProvider = null;

    public ReliableDeliveryRequestParameterizedCursorProvider() {
        super(URI, PROJECTION, DEFAULT_SORT_ORDER);
    }

    public ReliableDeliveryRequestParameterizedCursorProvider(String sortOrder) {
        super(URI, PROJECTION, sortOrder);
    }

    public ReliableDeliveryRequestParameterizedCursorProvider(String[] projection) {
        super(URI, projection, DEFAULT_SORT_ORDER);
    }

    public Cursor getCursorAll(ContentResolver contentResolver) {
        return getCursor(contentResolver, null);
    }

    public Cursor getCursorById(ContentResolver contentResolver, int id) {
        return getCursor(contentResolver, SELECTION_BY_ID, String.valueOf(id));
    }

    public static Cursor getCursorByRetryable(ContentResolver contentResolver) {
        // "%" as the LIKE pattern matches any non-null strategy.
        return getCursorByRetryable(contentResolver, "%");
    }

    /**
     * Example with now = 1,000,000: a row with retrying=0 and lastRetry=950,000 matches the first
     * branch, while a row with retrying=1 and lastRetry=950,000 does not, because 950,000 is not
     * below the 910,000 cutoff.
     */
    public static Cursor getCursorByRetryable(ContentResolver contentResolver, String strategy) {
        long retryableBufferTime = System.currentTimeMillis();
        // The second cutoff lets even rows still marked as retrying be picked again once their
        // last retry is over 90 seconds old.
        long beforeTime = System.currentTimeMillis() - 90000;  // Maximum retry age of a deliveryrequest of 90s

        return getCursorProviderSortedByPriority().getCursor(
                contentResolver,
                SELECTION_BY_RETRYABLE,
                strategy,
                String.valueOf(retryableBufferTime),
                String.valueOf(beforeTime) // ((retrying=0 AND lastRetry<?) OR lastRetry<?)
        );
    }

    private static ReliableDeliveryRequestParameterizedCursorProvider getCursorProviderSortedByPriority() {

        if (prioritySortedCursorProvider == null) {
            prioritySortedCursorProvider = new ReliableDeliveryRequestParameterizedCursorProvider(SORT_ORDER_BY_PRIORITY);
        }

        return prioritySortedCursorProvider;
    }

    public static ReliableDeliveryRequestParameterizedCursorProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReliableDeliveryRequestParameterizedCursorProvider();
        }
        return INSTANCE;
    }
}
