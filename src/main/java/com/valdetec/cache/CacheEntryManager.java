/*
 * Reads and writes CacheEntry objects through a ContentResolver against the cache table's content
 * URI. get queries by key and maps the row with ROW_MAPPER. set chooses insert, update or delete
 * from the entry's id and data, and dtoToContentValues supplies the four writable columns.
 * CacheEntries holds the authority, URI, table and column names that the provider also uses.
 */
package com.valdetec.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEntryManager {

    private static final Logger logger = LoggerFactory.getLogger(CacheEntryManager.class);
    public static final String TAG = CacheEntryManager.class.getSimpleName();
    /**
     * Each selection takes one positional argument: the key for lookups, or the row id as text for
     * updates.
     */
    private static final String SELECTION_CACHE_BY_KEY = CacheEntries.KEY + "= ?";
    private static final String SELECTION_CACHE_UPDATE = CacheEntries.ID + "= ?";
    private static final String SELECTION_CACHE_DELETE = CursorUtil.getSelection(CacheEntries.ID);
    /**
     * Reads columns by name, so it needs all five columns in the cursor but no particular order.
     */
    public static final RowMapper<CacheEntry> ROW_MAPPER = new RowMapper<CacheEntry>() {
        public CacheEntry mapRow(Cursor cursor) {
            CacheEntry cache = new CacheEntry();
            cache.id = cursor.getLong(cursor.getColumnIndex(CacheEntries.ID));
            cache.key = cursor.getString(cursor.getColumnIndex(CacheEntries.KEY));
            cache.data = cursor.getBlob(cursor.getColumnIndex(CacheEntries.DATA));
            cache.expires = cursor.getLong(cursor.getColumnIndex(CacheEntries.EXPIRES));
            cache.tag = cursor.getString(cursor.getColumnIndex(CacheEntries.TAG));
            return cache;
        }
    };
    /**
     * Built from a HashMap, so the column order is unspecified; ROW_MAPPER's lookups by name do
     * not depend on it.
     */
    private static final String[] PROJECTION_CACHE = CacheEntries.PROJECTION_ARRAY;


    private CacheEntryManager() {
        super();
    }

    /**
     * Returns false for a null entry or a key that StringUtil.isNullOrEmpty rejects; otherwise
     * true when the provider returns a row URI, which happens only for a positive row id.
     */
    private static boolean insert(ContentResolver contentResolver, CacheEntry cache) {
        boolean result = false;

        if (cache == null) {
            logger.error("Unable to insert a null cache");
        } else if (StringUtil.isNullOrEmpty(cache.key)) {
            logger.error("Invalid key");
        } else {
            ContentValues contentValue = dtoToContentValues(cache);
            Uri uri = contentResolver.insert(CacheEntries.CONTENT_URI, contentValue);
            if (uri != null) {
                result = true;
            }
        }

        return result;
    }

    public static CacheEntry get(ContentResolver contentResolver, String key) {
        // The sort order is an empty string. set treats a null result from CursorUtil.mapRow as no
        // stored entry.
        Cursor cursor = contentResolver.query(CacheEntries.CONTENT_URI, PROJECTION_CACHE, SELECTION_CACHE_BY_KEY, new String[]{key}, "");
        return CursorUtil.mapRow(cursor, ROW_MAPPER);
    }

    public static void set(ContentResolver contentResolver, CacheEntry cache) {
        if (cache == null) {
            logger.error("Unable to update message. Null message");
        } else if (cache.id < 0) {
            CacheEntry existing = get(contentResolver, cache.key);
            if (existing == null) {
                insert(contentResolver, cache);
            } else {
                ContentValues contentValue = dtoToContentValues(cache);
                contentResolver.update(CacheEntries.CONTENT_URI, contentValue, SELECTION_CACHE_UPDATE, new String[]{Long.toString(existing.id)});
            }
        } else {
            // A known id with null or empty data deletes the row instead of storing empty bytes.
            if (cache.data == null || cache.data.length == 0) {
                delete(contentResolver, cache.id);
            } else {
                ContentValues contentValue = dtoToContentValues(cache);
                contentResolver.update(CacheEntries.CONTENT_URI, contentValue, SELECTION_CACHE_UPDATE, new String[]{Long.toString(cache.id)});
            }
        }

    }

    private static boolean delete(ContentResolver contentResolver, long id) {
        int deleted = contentResolver.delete(CacheEntries.CONTENT_URI, SELECTION_CACHE_DELETE, new String[]{Long.toString(id)});

        return deleted == 1;
    }

    private static ContentValues dtoToContentValues(CacheEntry cache) {
        // The id is left out, so updates never change _id and inserts let the table assign it.
        ContentValues contentValue = new ContentValues();
        contentValue.put(CacheEntries.KEY, cache.key);
        contentValue.put(CacheEntries.DATA, cache.data);
        contentValue.put(CacheEntries.EXPIRES, cache.expires);
        contentValue.put(CacheEntries.TAG, cache.tag);
        return contentValue;
    }


    public static final class CacheEntries implements BaseColumns {
        public static final String AUTHORITY = CacheContentProvider.class.getCanonicalName();
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CacheEntries.TABLE);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.zipgroups.cache";

        //	 TABLE
        public static final String TABLE = "cache";

        //	 COLUMNS
        public static final String ID = "_id";
        public static final String KEY = "key";
        public static final String DATA = "data";
        public static final String EXPIRES = "expires";
        public static final String TAG = "tag";

        private CacheEntries() {
        }

        public static final Map<String, String> getProjectionMap() {

            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put(ID, ID);
            projectionMap.put(KEY, KEY);
            projectionMap.put(DATA, DATA);
            projectionMap.put(EXPIRES, EXPIRES);
            projectionMap.put(TAG, TAG);

            return projectionMap;
        }

        public static final String[] getProjectionArray() {
            return PROJECTION_MAP.values().toArray(new String[PROJECTION_MAP.values().size()]);
        }

        /**
         * Must stay above PROJECTION_ARRAY: static fields initialize in textual order and
         * getProjectionArray reads this map, so swapping the two would find it null.
         */
        public static final Map<String, String> PROJECTION_MAP = CacheEntries.getProjectionMap();
        public static final String[] PROJECTION_ARRAY = CacheEntries.getProjectionArray();

    }
}
