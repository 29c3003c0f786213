/*
 * Reads and writes cache rows through a ContentResolver at CacheEntries.CONTENT_URI, matching rows
 * by key or by _id and mapping cursors to CacheEntry with CACHE_ENTRY_ROW_MAPPER. Every public
 * method is static synchronized, so all calls in the process share the class lock; set can call
 * get and insert under it because Java monitors are reentrant. set chooses between insert, update
 * and delete from the entry's id and data, and the key-and-bytes overload stamps an expiry one day
 * ahead.
 */
package com.valdetec.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cache.CacheEntryManager.CacheEntries;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlCacheManager {
    private static final Logger logger = LoggerFactory.getLogger(SqlCacheManager.class);

    public static final String TAG = SqlCacheManager.class.getSimpleName();

    private static final String SELECTION_CACHE_BY_ID = "_id= ?";
    private static final String SELECTION_CACHE_BY_KEY = "key= ?";
    /**
     * 24 × 60 × 60 × 1000 ms, so an entry stored at time T expires at T + 86400000.
     */
    private static final long ONE_DAY_IN_MILLIS = 86400000L;

    public static final RowMapper<CacheEntry> CACHE_ENTRY_ROW_MAPPER = new RowMapper<CacheEntry>() {
        @Override
        public CacheEntry mapRow(Cursor cursor) {
            CacheEntry cacheEntry = new CacheEntry();
            // Columns are looked up by name, so CacheEntries.PROJECTION_ARRAY must include _id,
            // key, data, expires and tag for these reads to work.
            cacheEntry.id = cursor.getLong(cursor.getColumnIndex("_id"));
            cacheEntry.key = cursor.getString(cursor.getColumnIndex("key"));
            cacheEntry.data = cursor.getBlob(cursor.getColumnIndex("data"));
            cacheEntry.expires = cursor.getLong(cursor.getColumnIndex("expires"));
            cacheEntry.tag = cursor.getString(cursor.getColumnIndex("tag"));

            return cacheEntry;
        }
    };
    
    private SqlCacheManager() {

    }

    public static synchronized CacheEntry get(ContentResolver resolver, String key) {
        Cursor cursor = resolver.query(CacheEntries.CONTENT_URI, CacheEntries.PROJECTION_ARRAY, SELECTION_CACHE_BY_KEY, new String[]{key}, "");
        // A null cursor from the provider yields null; otherwise the mapping is left to
        // CursorUtil.mapRow.
        return cursor == null ? null : CursorUtil.mapRow(cursor, CACHE_ENTRY_ROW_MAPPER);
    }

    public static synchronized void set(ContentResolver resolver, String key, byte[] data) {
        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.data = data;
        cacheEntry.key = key;
        cacheEntry.expires = System.currentTimeMillis() + ONE_DAY_IN_MILLIS;

        set(resolver, cacheEntry);
    }

    public static synchronized void set(ContentResolver resolver, CacheEntry cacheEntry) {
        if (cacheEntry == null) {
            logger.error("Unable to update message. Null message");

            return;
        }

        // A negative id marks an entry not yet tied to a row: it is looked up by key and then
        // either inserted or written over the row found, so a second set with the same key updates
        // that row instead of adding another.
        if (cacheEntry.id < 0) {
            CacheEntry existing = get(resolver, cacheEntry.key);
            if (existing == null) {
                insert(resolver, cacheEntry);
            } else {
                ContentValues contentValue = dtoToContentValues(cacheEntry);

                // the new entry has no id yet, so update the stored row by its id
                resolver.update(CacheEntries.CONTENT_URI, contentValue, SELECTION_CACHE_BY_ID, new String[]{Long.toString(existing.id)});
            }
        } else if (cacheEntry.data == null || cacheEntry.data.length == 0) {
            // For an entry with a known id, null or empty data deletes its row instead of storing
            // it.
            delete(resolver, cacheEntry.id);
        } else {
            ContentValues contentValue = dtoToContentValues(cacheEntry);

            resolver.update(CacheEntries.CONTENT_URI, contentValue, SELECTION_CACHE_BY_ID, new String[]{Long.toString(cacheEntry.id)});
        }
    }

    private static synchronized boolean insert(ContentResolver resolver, CacheEntry cacheEntry) {
        if (cacheEntry == null) {
            logger.error("Unable to insert a null cache");
            return false;
        }

        // Keys that StringUtil.isNullOrEmpty reports are refused with false, because rows are
        // found again only by key.
        if (StringUtil.isNullOrEmpty(cacheEntry.key)) {
            logger.error("Invalid key");
            return false;
        }

        ContentValues contentValue = dtoToContentValues(cacheEntry);

        Uri uri = resolver.insert(CacheEntries.CONTENT_URI, contentValue);

        return uri != null;
    }

    public static synchronized boolean delete(ContentResolver resolver, CacheEntry cacheEntry) {
        if (cacheEntry == null) {
            return false;
        }

        return delete(resolver, cacheEntry.id);
    }

    public static synchronized boolean delete(ContentResolver resolver, long id) {
        int deleteCount = resolver.delete(CacheEntries.CONTENT_URI, SELECTION_CACHE_BY_ID, new String[]{Long.toString(id)});

        // True only when exactly one row matched; zero matches, or several, give false.
        return deleteCount == 1;
    }

    public static synchronized boolean delete(ContentResolver resolver, String key) {
        int deleteCount = resolver.delete(CacheEntries.CONTENT_URI, SELECTION_CACHE_BY_KEY, new String[]{key});

        return deleteCount == 1;
    }

    /**
     * _id is left out, so an insert lets the provider assign it and an update never changes a
     * row's id.
     */
    private static ContentValues dtoToContentValues(CacheEntry cacheEntry) {
        ContentValues contentValue = new ContentValues();

        contentValue.put("key", cacheEntry.key);
        contentValue.put("data", cacheEntry.data);
        contentValue.put("expires", cacheEntry.expires);
        contentValue.put("tag", cacheEntry.tag);

        return contentValue;
    }
}
