/*
 * Static access layer for the settings table through the ContentResolver and CONTENT_URI. Reads go
 * through the prepared query class by key or as a full list. Writes build ContentValues only after
 * checking the input, and update and delete target a row by its _id. updateOrCreate, safeCreate
 * and increment combine a key lookup with create or update. Most methods are static synchronized,
 * so they share one lock on the class.
 */
package com.valdetec.devicecarbon.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.valdetec.devicecarbon.settings.queries.CarbonSettingsParameterizedPreparedQuery;
import com.valdetec.util.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonSettingsDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(CarbonSettingsDataProvider.class);
    
    public static synchronized CarbonSettings getCarbonSettingsByKey(Context context, String key) {
        return CarbonSettingsParameterizedPreparedQuery.getByKey(context.getContentResolver(),  key);
    }

    /**
     * Gives null both when no row has the key and when the row's value is null.
     */
    public static synchronized String getCarbonSettingsValueByKey(Context context, String key) {
        CarbonSettings settings = CarbonSettingsParameterizedPreparedQuery.getByKey(context.getContentResolver(), key);
        return (settings == null) ? null : settings.getValue();
    }

    public static synchronized List<CarbonSettings> listCarbonSettings(Context context) {
        return CarbonSettingsParameterizedPreparedQuery.list(context.getContentResolver());
    }

    public static Boolean create(Context context, CarbonSettings carbonSettings) {
        return insert(context.getContentResolver(), carbonSettings);
    }

    /**
     * Returns false when validation rejects the object, when the resolver throws (the exception is
     * logged), or when it returns no URI. A duplicate key fails on the UNIQUE column and ends here
     * as false.
     */
    private static synchronized boolean insert(ContentResolver contentResolver, CarbonSettings carbonSettings) {
        boolean inserted = false;

        ContentValues contentValues = getContentValuesForInsert(carbonSettings);

        if (contentValues != null) {
            Uri uri = null;
            try {
                uri = contentResolver.insert(CarbonSettings.CarbonSettingsColumns.CONTENT_URI, contentValues);
            } catch (Exception ex) {
                logger.error("==X Error occured while saving settings", ex);
            }

            // now if we have a uri, we can see if it is valid
            if (uri != null) {
                inserted = true;
            }
        }
        return inserted;
    }


    public static Boolean remove(Context context, CarbonSettings carbonSettings) {
        return remove(context.getContentResolver(), carbonSettings);
    }

    /**
     * Deletes by _id, not by key. No try block is used here, so an exception from the resolver
     * reaches the caller, unlike insert and update.
     */
    private static synchronized Boolean remove(ContentResolver contentResolver, CarbonSettings carbonSettings) {
        boolean deleted;
        if (carbonSettings == null) {
            deleted = false;
        } else {
            String where = CarbonSettings.CarbonSettingsColumns._ID + "=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(carbonSettings.id);
            int rows = contentResolver.delete(CarbonSettings.CarbonSettingsColumns.CONTENT_URI, where, selectionArgs);
            deleted = rows <= 0 ? false : true;
        }
        return deleted;
    }

    /**
     * Null selection deletes every row; returns the count the provider reports.
     */
    public static int removeAll(Context context) {
        logger.debug("==> Deleting all entries from the Carbon Settings table");
        return context.getContentResolver().delete(CarbonSettings.CarbonSettingsColumns.CONTENT_URI, null, null);
    }

    public static boolean update(Context context, CarbonSettings carbonSettings) {
        return update(context.getContentResolver(), carbonSettings);
    }

    public static void increment(Context context, String key) {
        increment(context, key, 1);
    }

    /**
     * A missing key starts at the amount itself. For example, increment by 3 gives "3" when the
     * key is absent and "7" when the stored value is "4". A stored value that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    public static synchronized void increment(Context context, String key, int amount) {
        String newValue;

        // Get the value
        CarbonSettings carbonSettings = getCarbonSettingsByKey(context, key);
        if (carbonSettings == null) {
            newValue = Integer.toString(amount);
        } else {
            // Increment the value
            newValue = String.valueOf(Integer.parseInt(carbonSettings.getValue()) + amount);
        }

        // Store the new count
        updateOrCreate(context, key, newValue);
    }

    /**
     * Looks the key up first, then inserts or updates in place. Insert rejects an empty value, so
     * a new key with an empty value is not stored, although the returned object still holds it.
     */
    public static CarbonSettings updateOrCreate(Context context, String key, String value) {
        CarbonSettings carbonSettings = getCarbonSettingsByKey(context, key);

        if (carbonSettings == null) {
            carbonSettings = new CarbonSettings();
            carbonSettings.key = key;
            carbonSettings.value = value;
            create(context, carbonSettings);
        } else {
            carbonSettings.value = value;
            update(context, carbonSettings);
        }
        return carbonSettings;
    }

    /**
     * Creates the setting if it doesn't already exist in the database 
     */
    public static CarbonSettings safeCreate(Context context, String key, String value) {
        CarbonSettings carbonSettings = getCarbonSettingsByKey(context, key);
        if (carbonSettings == null) {
            carbonSettings = new CarbonSettings();
            carbonSettings.key = key;
            carbonSettings.value = value;
            create(context, carbonSettings);
        }
        return carbonSettings;
    }

    /**
     * Matches on _id. A thrown exception is logged and leaves rowsEffected at 0, so failure and
     * "no matching row" both give false.
     */
    private static synchronized boolean update(ContentResolver contentResolver, CarbonSettings carbonSettings) {
        boolean updated = false;

        String where = CarbonSettings.CarbonSettingsColumns._ID + "=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(carbonSettings.id);

        ContentValues contentValues = getContentValuesForUpdate(carbonSettings);

        if (contentValues != null) {
            int rowsEffected = 0;

            try {
                rowsEffected = contentResolver.update(CarbonSettings.CarbonSettingsColumns.CONTENT_URI, contentValues, where, selectionArgs);
            } catch (Exception ex) {
                logger.error("==X Error occured while saving contact", ex);
            }

            updated = rowsEffected == 0 ? false : true;
        }
        return updated;
    }

    /**
     * Unlike the insert checks, this does not reject an empty key or value, so an update can store
     * them.
     */
    private static ContentValues getContentValuesForUpdate(CarbonSettings carbonSettings) {

        ContentValues contentValues = new ContentValues();

        if (carbonSettings == null) {
            logger.error("Unable to insert a null reliable delivery request");
            contentValues = null;
        } else if (carbonSettings.id < 0) {
            logger.error("Invalid id");
            contentValues = null;
        } else {
            contentValues.put(CarbonSettings.CarbonSettingsColumns.KEY, carbonSettings.key);
            contentValues.put(CarbonSettings.CarbonSettingsColumns.VALUE, carbonSettings.value);
        }

        return contentValues;
    }

    /**
     * Checks run in order: null object, negative id, empty key, empty value. The first failure
     * returns null. _id is left out so SQLite assigns it.
     */
    private static ContentValues getContentValuesForInsert(CarbonSettings carbonSettings) {
        ContentValues contentValues = new ContentValues();
        if (carbonSettings == null) {
            logger.error("Unable to insert a null settings");
            contentValues = null;
        } else if (carbonSettings.id < 0) {
            logger.error("Invalid id");
            contentValues = null;
        } else if (StringUtil.isNullOrEmpty(carbonSettings.key)) {
            logger.error("Missing settings key");
            contentValues = null;
        } else if (StringUtil.isNullOrEmpty(carbonSettings.value)) {
            logger.error("Missing settings value for key: " + carbonSettings.key);
            contentValues = null;
        } else {
            contentValues.put(CarbonSettings.CarbonSettingsColumns.KEY, carbonSettings.key);
            contentValues.put(CarbonSettings.CarbonSettingsColumns.VALUE, carbonSettings.value);
        }

        return contentValues;
    }
}
