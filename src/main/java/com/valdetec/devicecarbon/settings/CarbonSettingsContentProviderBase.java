/*
 * Base content provider for the settings table. It matches the table and count URIs to codes and
 * opens a SQLite database through DatabaseHelper. The helper creates the single key/value table.
 * Any version change drops and recreates it, which loses all rows. A downgrade first copies the
 * rows to shared preferences.
 */
package com.valdetec.devicecarbon.settings;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class CarbonSettingsContentProviderBase extends ContentProvider {

    private static final Logger logger = LoggerFactory.getLogger(CarbonSettingsContentProviderBase.class);

    DatabaseHelper dbHelper;

    /**
     * URI_MATCHER returns these codes; a URI that fits neither gives NO_MATCH.
     */
    static final int CARBON_SETTINGS = 1;
    static final int COUNT_BY = 2;

    static final UriMatcher URI_MATCHER;

    public static final String DB_NAME = "carbonSettings.db";
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both clear
     * the table.
     */
    public static final int DB_VERSION = 2;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(CarbonSettings.CarbonSettingsColumns.AUTHORITY, CarbonSettings.CarbonSettingsColumns.TABLE, CARBON_SETTINGS);
        URI_MATCHER.addURI(CarbonSettings.CarbonSettingsColumns.AUTHORITY, CarbonSettings.CarbonSettingsColumns.TABLE + "/count", COUNT_BY);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return dbHelper != null;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept so onDowngrade can pass a Context to the migration.
         */
        Context context;

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failed create is logged and rethrown, so the version is not recorded.
            try {
                logger.debug("Creating CarbonSettings tables");
                createTables(db, DB_VERSION);
            } catch (SQLiteException ex) {
                logger.error("Error creating database", ex);
                throw ex;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates the table, so every stored setting is lost when the version goes
            // up.
            if (oldVersion < newVersion) {
                logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy all old data");
                dropTables(db);
                createTables(db, newVersion);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion > newVersion) {
                logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy all old data");
                // Must run before dropTables, because it lists the rows that the drop would
                // remove.
                CarbonSettingsUtil.migrateToSharedPreferences(context);
                dropTables(db);
                createTables(db, newVersion);
            }
        }

        /**
         * newVersion is not used, so every version builds the same schema. Because key is UNIQUE,
         * inserting a key that already exists fails in SQLite.
         */
        private void createTables(SQLiteDatabase db, int newVersion) {

            StringBuilder query = new StringBuilder();

            query.append("CREATE TABLE IF NOT EXISTS ").append(CarbonSettings.CarbonSettingsColumns.TABLE).append(" (");
            query.append(CarbonSettings.CarbonSettingsColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            query.append(CarbonSettings.CarbonSettingsColumns.KEY).append(" VARCHAR(255) UNIQUE, ");
            query.append(CarbonSettings.CarbonSettingsColumns.VALUE).append(" VARCHAR(255) ");
            query.append(");");
            db.execSQL(query.toString());
        }

        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CarbonSettings.CarbonSettingsColumns.TABLE);
        }
    }

}
