/*
 * SQLiteOpenHelper base that leaves schema creation to subclasses and rebuilds the schema whenever
 * the version changes in either direction, which discards all stored data. onCreate calls
 * createTables and then createIndexes, and keeps the index names that createIndexes returns.
 * dropTables drops every name held in the tables and indexes fields. Subclasses must fill tables
 * themselves. In onUpgrade and onDowngrade the create results are not stored, so both fields keep
 * their earlier contents.
 */
package com.valdetec.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdetec.util.CollectionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);
    private static final int DEFAULT_VERSION = 1;

    /**
     * Version given at construction. onCreate passes it to createTables because SQLiteOpenHelper's
     * onCreate receives no version.
     */
    private int version;
    protected Collection<String> tables;
    protected Collection<String> indexes;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.version = version;
    }

    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DatabaseHelper(Context context, String name) {
        this(context, name, null, DEFAULT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A SQLiteException is logged and rethrown, so the database is not marked as created.
        try {
            createTables(db, version);
            indexes = createIndexes(db);
        } catch (SQLiteException ex) {
            LOGGER.error("Error creating database", ex);
            throw ex;
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Equal versions fall through and change nothing.
        if (oldVersion < newVersion) {
            LOGGER.warn("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ". This will destroy all old data");

            // The order is drop and then create, so for example going from 1 to 2 removes every
            // listed table and index before the version 2 schema is built.
            dropTables(db);
            createTables(db, newVersion);
            createIndexes(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            LOGGER.warn("Downgrading database from version " + oldVersion + " to "
                    + newVersion + ". This will destroy all old data");

            dropTables(db);
            createTables(db, newVersion);
            createIndexes(db);
        }
    }

    protected abstract Collection<String> createTables(SQLiteDatabase db, int newVersion);

    protected abstract Collection<String> createIndexes(SQLiteDatabase db);

    /**
     * SQLite removes a table's indexes along with the table, so IF EXISTS keeps the later index
     * drops from failing on names that are already gone.
     */
    protected void dropTables(SQLiteDatabase db) {
        if (CollectionUtil.exists(tables)) {
            for (String tableName : tables) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
        }

        if (CollectionUtil.exists(indexes)) {
            for (String indexName : indexes) {
                db.execSQL("DROP INDEX IF EXISTS " + indexName);
            }
        }
    }

}
