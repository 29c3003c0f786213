/*
 * Reads and writes reliable delivery request rows through a ContentResolver, using the cursor
 * provider for queries and the row mapper to turn cursor rows into objects. Inserts write every
 * column, while updates write only the retry state. Write methods are static synchronized, so they
 * serialize on the class, and resolver exceptions in insert and update are logged and reported as
 * false rather than thrown.
 */
package com.valdetec.reliabledelivery.queries;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedPreparedQuery;
import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;
import com.valdetec.util.StringUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableDeliveryRequestParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<ReliableDeliveryRequest> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequestParameterizedPreparedQuery.class);

    private static ReliableDeliveryRequestParameterizedPreparedQuery instance = null;

    public ReliableDeliveryRequestParameterizedPreparedQuery() {
        super(ReliableDeliveryRequestParameterizedCursorProvider.getInstance(), ReliableDeliveryRequestRowMapper.getInstance());
    }

    public static List<ReliableDeliveryRequest> listAll(ContentResolver contentResolver) {
        return CursorUtil.mapList(ReliableDeliveryRequestParameterizedCursorProvider.getInstance().getCursorAll(contentResolver), ReliableDeliveryRequestRowMapper.getInstance());
    }

    public static ReliableDeliveryRequest getById(ContentResolver contentResolver, int id) {
        return CursorUtil.mapRow(ReliableDeliveryRequestParameterizedCursorProvider.getInstance().getCursorById(contentResolver, id), ReliableDeliveryRequestRowMapper.getInstance());
    }

    /**
     * The retryable cursor is priority-sorted and limited to one row, so this yields the matching
     * request with the lowest priority value.
     */
    public static ReliableDeliveryRequest getEarliestRetryable(ContentResolver contentResolver) {
        return CursorUtil.mapRow(ReliableDeliveryRequestParameterizedCursorProvider.getCursorByRetryable(contentResolver), ReliableDeliveryRequestRowMapper.getInstance());
    }

    public static ReliableDeliveryRequest getEarliestRetryable(ContentResolver contentResolver, String strategy) {
        return CursorUtil.mapRow(ReliableDeliveryRequestParameterizedCursorProvider.getCursorByRetryable(contentResolver, strategy), ReliableDeliveryRequestRowMapper.getInstance());
    }

    /**
     * getContentValuesForInsert runs outside the try, so its NullPointerException for a missing
     * strategy reaches the caller instead of becoming false.
     */
    public synchronized static boolean insert(final ContentResolver cr, final ReliableDeliveryRequest deliveryRequest) {
        final ContentValues cv = getContentValuesForInsert(deliveryRequest);
        if (cv == null) return false;
        Uri row = null;
        try {
            row = cr.insert(ReliableDeliveryRequestColumns.CONTENT_URI, cv);
        } catch (Exception e3) {
            LOGGER.error("Exception during insert?"+e3);
        }

        return (row != null);
    }

    /**
     * Preconditions: strategy must be non-empty and dateCreated non-null, since getTime is called
     * on it; deliveryRequest itself is dereferenced without a check. A null lastRetry is stored as
     * the current time, and a null expirationDate is stored as SQL null.
     */
    public static ContentValues getContentValuesForInsert(final ReliableDeliveryRequest deliveryRequest) {
        final ContentValues cv = new ContentValues();

        if (StringUtil.isNullOrEmpty(deliveryRequest.strategy))
            throw new NullPointerException("strategy");
        cv.put("strategy", deliveryRequest.strategy);

        cv.put("payload", deliveryRequest.payload);
        cv.put("retrying", deliveryRequest.retrying);
        cv.put("lastRetry",
                (deliveryRequest.lastRetry == null) ? System.currentTimeMillis() : deliveryRequest.lastRetry.getTime());
        cv.put("date_created", deliveryRequest.dateCreated.getTime());
        cv.put("expiration_date",
                (deliveryRequest.expirationDate == null) ? null : Long.valueOf(deliveryRequest.expirationDate.getTime()));
        cv.put("success_uri", deliveryRequest.successUri);
        cv.put("failure_uri", deliveryRequest.failureUri);
        cv.put("priority", deliveryRequest.priority);

        return cv;
    }


    /**
     * Returns the number of rows deleted, 0 when no row has that id.
     */
    public synchronized static int deleteById(final Context context, final long id) {
        return context.getContentResolver().delete(ReliableDeliveryRequestColumns.CONTENT_URI, ReliableDeliveryRequestParameterizedCursorProvider.SELECTION_BY_ID, new String[]{String.valueOf(id)});
    }

    /**
     * Only retrying and lastRetry are written; true means at least one row with the request's id
     * was changed.
     */
    public synchronized static boolean update(final ContentResolver cr, final ReliableDeliveryRequest deliveryRequest) {

        final String where = "_id=?";
        final String[] selectionArgs = new String[]{String.valueOf(deliveryRequest.id)};

        final ContentValues cv = getContentValuesForUpdate(deliveryRequest);
        if (cv == null) return false;

        int rowsAffected = 0;
        try {
            rowsAffected = cr.update(ReliableDeliveryRequestColumns.CONTENT_URI, cv, where, selectionArgs);
        } catch (Exception e3) {
            LOGGER.error("Error occurred while saving reliable delivery request"+e3);
        }

        return rowsAffected == 0 ? false : true;
    }

    /**
     * Returns null for a null request or a negative id, which update turns into false without
     * touching the resolver.
     */
    private static ContentValues getContentValuesForUpdate(final ReliableDeliveryRequest deliveryRequest) {
        final ContentValues cv = new ContentValues();

        if (deliveryRequest == null){
            LOGGER.error("Unable to insert a null reliable delivery request");
            return null;
        }
        if (deliveryRequest.id < 0){
            LOGGER.error("Invalid id");
            return null;
        }

        cv.put("retrying", deliveryRequest.retrying);
        // A null lastRetry is stored as 0, which is below any time cutoff in the retryable query,
        // so such a row becomes retryable on the next lookup.
        cv.put("lastRetry", (deliveryRequest.lastRetry == null) ? 0L : deliveryRequest.getLastRetry().getTime());

        return cv;
    }

    public static ParameterizedPreparedQuery<ReliableDeliveryRequest> getInstance(){
        if (instance == null) {
            instance = new ReliableDeliveryRequestParameterizedPreparedQuery();
        }
        return instance;
    }

    /**
     * The cutoff is 3600 × 5000 ms = 18,000,000 ms, so only rows created in the last five hours
     * are counted.
     */
    public static int getCount(ContentResolver contentResolver) throws Exception {

        Cursor cursor = contentResolver.query(
                ReliableDeliveryRequestColumns.CONTENT_URI,
                new String[]{"_id"},
                String.format("%s > ?", "date_created"),
                new String[]{String.valueOf(System.currentTimeMillis() - 3600L * TimeUnit.SECONDS.toMillis(5L))},
                null
        );

        try {
            return CursorUtil.getCount(cursor);

        } finally {

            // The cursor is closed even when counting throws.
            cursor.close();
        }
    }
}
