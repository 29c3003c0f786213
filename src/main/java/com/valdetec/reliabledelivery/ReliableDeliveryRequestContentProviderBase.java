/*
 * Provides the SQLite storage behind an Android ContentProvider for delivery requests. A
 * UriMatcher maps the table URI and its "/count" sub-path to two codes, and a nested
 * SQLiteOpenHelper builds a single table whose columns depend on the schema version. Any version
 * change, and any call to recreateTable, drops the table and rebuilds it, so stored rows do not
 * survive. The remaining abstract ContentProvider methods are left to subclasses, which reach the
 * database through dbHelper once onCreate has run.
 */
package com.valdetec.reliabledelivery;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReliableDeliveryRequestContentProviderBase extends ContentProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequestContentProviderBase.class);
    public static final String DB_NAME = "reliable_payload_1.db";
    /**
     * Passed to the helper; changing it makes the first open call onUpgrade or onDowngrade, which
     * discards all rows.
     */
    public static final int DB_VERSION = 7;

    static final int RELIABLE_DELIVERY_REQUEST = 1;
    static final int COUNT_BY = 2;
    /**
     * Unregistered URIs match UriMatcher.NO_MATCH.
     */
    static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Reading AUTHORITY here forces ReliableDeliveryRequestColumns to initialize, which calls
        // ReliableDeliveryCustomizer.getAuthority().
        URI_MATCHER.addURI(
            ReliableDeliveryRequest.ReliableDeliveryRequestColumns.AUTHORITY,
            ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE,
            RELIABLE_DELIVERY_REQUEST);
        URI_MATCHER.addURI(
            ReliableDeliveryRequest.ReliableDeliveryRequestColumns.AUTHORITY,
            ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE + "/count",
            COUNT_BY);
    }

    DatabaseHelper dbHelper;

    /**
     * Only builds the helper; the database file is opened lazily on the first getWritableDatabase
     * call.
     */
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return (dbHelper != null);
    }

    /**
     * Rebuilds the table at DB_VERSION without any version check, discarding all rows. It returns
     * false after logging if any step throws.
     */
    public boolean recreateTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            dbHelper.dropTables(db);
            dbHelper.createTables(db, DB_VERSION);
            dbHelper.createIndexes(db);

            LOGGER.debug("Done recreating table.");
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception recreating database!", e);
        }
        return false;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        Context context;

        DatabaseHelper(Context context) {
            // On first open SQLiteOpenHelper compares DB_VERSION with the stored version and calls
            // onCreate, onUpgrade or onDowngrade.
            super(context, DB_NAME /* name */, null /* factory */, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                createTables(db, DB_VERSION);
                createIndexes(db);
            } catch (SQLiteException ex) {
                LOGGER.error("Error creating database", ex);
                // Rethrown so opening the database fails instead of handing back a database
                // without the table.
                throw ex;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < newVersion) {
                LOGGER.warn("Upgrading database from version " + oldVersion + " to "
                        + newVersion + ". This will destroy all old data");
                dropTables(db);
                createTables(db, newVersion);
                createIndexes(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion > newVersion) {
                LOGGER.warn("Upgrading database from version " + oldVersion + " to "
                        + newVersion + ". This will destroy all old data");
                dropTables(db);
                createTables(db, newVersion);
                createIndexes(db);
            }
        }

        /**
         * Column set depends on the version. At 7 all columns are present; at 2 retrying and
         * expiration_date are left out while date_created stays, since only the "> 1" test passes.
         * Every clause ends with ", " except priority, which closes the list, so priority must
         * stay last. The strategy column is NOT NULL, so inserts need a strategy.
         */
        private void createTables(SQLiteDatabase db, int currentVersion) {
            StringBuilder query = new StringBuilder();
            query.append("CREATE TABLE IF NOT EXISTS ").append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE).append(" (");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.STRATEGY).append(" VARCHAR(255) NOT NULL, ");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PAYLOAD).append(" BLOB, ");

            if (currentVersion > 2)
                query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.RETRYING).append(" LONG, ");

            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.LAST_RETRY).append(" LONG, ");

            if (currentVersion > 1)
                query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.DATE_CREATED).append(" LONG, ");

            if (currentVersion > 6)
                query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.EXPIRATION_DATE).append(" LONG, ");

            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.SUCCESS_URI).append(" VARCHAR(255), ");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.FAILURE_URI).append(" VARCHAR(255), ");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TYPE).append(" VARCHAR(255), ");
            query.append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PRIORITY).append(" INTEGER(1) ");
            query.append(");");

            db.execSQL(query.toString());
        }

        private void createIndexes(SQLiteDatabase db) {

        }

        /**
         * IF EXISTS makes both statements no-ops when the table or index is absent.
         */
        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE);
            db.execSQL("DROP INDEX IF EXISTS NDX_RELIABLE_PAYLOAD_UNIQUE_KEY");
        }
    }

}
