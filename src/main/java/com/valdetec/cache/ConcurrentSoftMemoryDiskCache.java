/*
 * Layers a disk store under the inherited concurrent memory cache. Each entry is kept in the
 * memory map and also written as one file per key, in a directory chosen at construction. Reads
 * try memory first, then fall back to the key's file, turning it back into a value and copying it
 * into memory. Subclasses supply the file name for a key and the conversions between values and
 * bytes or files. A file's age comes from its last-modified time, checked against the inherited
 * expirationInMinutes; expired files are removed on read and swept at construction through
 * clearExpired.
 */
package com.valdetec.cache;

import android.content.Context;
import android.os.Environment;

import com.valdetec.util.StreamUtil;
import com.valdetec.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConcurrentSoftMemoryDiskCache<TKey, TValue> extends ConcurrentSoftMemoryCache<TKey, TValue> {

    /**
     * Codes for the storage argument; any value other than EXTERNAL, INTERNAL included, ends up in
     * the application's internal cache directory.
     */
    public static final class Storage {

        public static final int INTERNAL = 1;
        public static final int EXTERNAL = 2;
    }
    /**
     * Milliseconds in one minute, the divisor that turns a file age in milliseconds into whole
     * minutes.
     */
    private static final int MINUTES = 60 * 1000; // 60 seconds * 1000 milliseconds
    private static final String SD_CARD_STORAGE_PATH = "/cache";
    private Context context;
    private int storage;
    private String diskCacheDirectory = null;
    private static final Logger logger = LoggerFactory.getLogger(ConcurrentSoftMemoryDiskCache.class);

    /**
     * Context and storage are assigned before initDiskCache runs, since it reads both to pick the
     * directory; it throws when no directory path can be formed.
     */
    public ConcurrentSoftMemoryDiskCache(Context context, int storage, int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) throws Exception {
        super(initialCapacity, expirationInMinutes, maxConcurrentThreads);
        this.context = context;
        this.storage = storage;
        initDiskCache();
    }

    private void initDiskCache() throws Exception {
        logger.debug("==> Environment.MEDIA_MOUNTED: " + Environment.MEDIA_MOUNTED);
        logger.debug("==> Environment.getExternalStorageState(): " + Environment.getExternalStorageState());
        // if external storage is requested and available, use it
        if (storage == Storage.EXTERNAL && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            // Builds external root + /Android/data/ + package name + /cache, so each application
            // package gets its own folder.
            diskCacheDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + SD_CARD_STORAGE_PATH;
        } else {
            // if not, use internal memory
            File cacheDir = context.getApplicationContext().getCacheDir();
            diskCacheDirectory = cacheDir.getAbsolutePath();
        }

        if (StringUtil.isNullOrEmpty(diskCacheDirectory)) {
            throw new Exception("Failed to initialize the disk cache. Cache directory null or empty");
        }

        logger.debug("==> cache dir: " + diskCacheDirectory);

        // mkdirs also creates missing parent folders, which the nested external path needs.
        File cacheDir = new File(diskCacheDirectory);
        if (!cacheDir.exists()) {
            logger.debug("==> creating cache directory");
            cacheDir.mkdirs();
        }

        logger.debug("==> cache dir read access: " + cacheDir.canRead());
        logger.debug("==> cache dir write access: " + cacheDir.canWrite());
        // Sweeps files left from earlier runs that are already past the expiry window.
        clearExpired();
    }

    @Override
    public TValue get(Object key) {
        TValue retval = null;

        TValue current = super.get(key);
        if (current != null) {
            // Found in the memory cache
            retval = current;
        } else {
            if (key != null) {
                // Unchecked cast: the key is treated as TKey only to derive its file name.
                File cachedValue = getFileForKey((TKey) key);
                if (cachedValue.exists()) {

                    // File exists
                    if (isFileExpired(cachedValue)) {
                        deleteImage(cachedValue);
                    } else {
                        current = convertFileToValue(cachedValue);

                        // A null conversion result is not stored, so the read that follows returns
                        // whatever the map already holds for the key.
                        if (current != null) {
                            cache.put((TKey) key, current);
                        }

                        // We'll take whatever is in the cache, or null if it didn't cache
                        retval = cache.get(key);
                    }
                }
            }
        }
        return retval;
    }

    @Override
    public TValue put(TKey key, TValue value) {
        // The memory entry is stored first, so a failed disk write below is only logged and the
        // value stays readable from memory.
        TValue retval = super.put(key, value);
        if (key != null && value != null) {
            try {
                // Same path rule as getFileForKey; the two must agree or get will not find what
                // put wrote.
                File cachedValue = new File(diskCacheDirectory + "/" + getFileNameForKey(key));
                cachedValue.createNewFile();
                // Asks for the file to be removed when the virtual machine terminates normally.
                cachedValue.deleteOnExit();

                byte[] objectAsBytes = convertValueToByteArray(value);
                // When conversion yields null nothing is written, and the file just created stays
                // empty.
                if (objectAsBytes != null) {
                    StreamUtil.saveByteArrayToFile(cachedValue, objectAsBytes);
                }
            } catch (FileNotFoundException ex) {
                logger.error("Failed to add image to the disk cache: Key = " + key);
            } catch (IOException ex) {
                logger.error("Failed to add image to the disk cache: Key = " + key);
            } catch (Exception ex) {
                logger.error("Failed to add image to the disk cache: Key = " + key);
            }

            // Returns what the memory map now holds for the key, not the previous value that
            // super.put returned.
            retval = cache.get(key);
        }
        return retval;
    }

    // Used to put files that don't have to expire. It will set the expiration date to a long time in the future.
    public TValue put(TKey key, TValue value, boolean expiresOnDisk) {
        TValue retval = put(key, value);
        if (!expiresOnDisk) {
            if (key != null) {
                File cachedValue = new File(diskCacheDirectory + "/" + getFileNameForKey(key));
                if (cachedValue.exists()) {
                    // The file exists. This file should not expire. We're going to force set a modification date 4 years in the future.
                    Calendar future = Calendar.getInstance();
                    // Example: now minus a date four years ahead is negative, so the minute count
                    // in isFileExpired is negative and below any expirationInMinutes of zero or
                    // more.
                    future.add(Calendar.YEAR, 4);

                    cachedValue.setLastModified(future.getTimeInMillis());
                }
            }
        }
        return retval;
    }

    @Override
    public void putAll(Map<? extends TKey, ? extends TValue> map) {
        // Bulk insertion is refused, so entries only reach disk through put.
        throw new UnsupportedOperationException("Not supported yet!");
    }

    @Override
    public boolean containsKey(Object key) {
        // True when the key is in memory or its file exists, whether or not that file has already
        // expired.
        return super.containsKey(key) || getFileForKey((TKey) key).exists();
    }

    @Override
    public TValue remove(Object key) {
        TValue retval = super.remove(key);
        // The disk file is deleted for any non-null key. A key present only on disk is removed
        // from disk and null is returned.
        if (key != null) {
            // Deletes the file while holding the inherited lock.
            synchronized (lock) {
                File cachedValue = getFileForKey((TKey) key);
                if (cachedValue.exists()) {
                    try {
                        cachedValue.delete();
                    } catch (Exception ex) {
                        logger.error("Failed to remove file from disk cache");
                    }
                }
            }
        } else {
            retval = null;
        }
        return retval;
    }

    @Override
    public void clear() {
        super.clear();

        // Deletes each entry the directory lists while holding the inherited lock; a null listing,
        // as for a missing or unreadable directory, skips the sweep.
        synchronized (lock) {
            // clear the disk cache
            File cacheDir = new File(diskCacheDirectory);
            File[] files = cacheDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    deleteImage(file);
                }
            }
        }
    }

    /**
     * Age is whole minutes since the last modification, rounded down; a negative
     * expirationInMinutes never expires a file. Example: a file modified 90,000 ms ago has age
     * 90000 / 60000 = 1, so it is expired when expirationInMinutes is 1 but not when it is 2.
     */
    private boolean isFileExpired(File file) {
        boolean retval = false;

        if (expirationInMinutes >= 0) {
            long lastModified = file.lastModified();
            long now = Calendar.getInstance().getTimeInMillis();
            long minutes = (now - lastModified) / MINUTES;

            if (minutes >= expirationInMinutes) {
                retval = true; // file expired
            }
        }

        return retval;
    }

    public void clearExpired() {
        // Sweeps only when the expiration is at least one minute; zero or negative values skip the
        // sweep entirely.
        if (expirationInMinutes >= 1) {
            File cacheDir = new File(diskCacheDirectory);
            File files[] = cacheDir.listFiles();

            if (files == null || files.length < 1) {
                return;
            }

            for (File file : files) {
                if (isFileExpired(file)) {
                    deleteImage(file);
                }
            }
        }
    }

    // Delete images from the disk cache
    private boolean deleteImage(File file) {

        // Returns false both when delete reports failure and when it throws; each failure is
        // logged.
        boolean success = false;

        try {
            success = file.delete();
        } catch (Exception e) {
            logger.error("Failed to delete file from cache", e);
        }

        if (!success) {
            logger.error("Failed to delete file from cache");
        }

        return success;
    }

    /**
     * Joins the directory and the subclass's file name with a slash; a name containing separators
     * would point into a subfolder.
     */
    private File getFileForKey(TKey key) {
        return new File(diskCacheDirectory + "/" + getFileNameForKey(key));
    }

    /**
     * Must give the same name for the same key every time, since get, put, remove and containsKey
     * each rebuild the path from it on every call.
     */
    public abstract String getFileNameForKey(TKey key);

    /**
     * May return null; get then leaves the memory map unchanged for that key.
     */
    public abstract TValue convertFileToValue(File file);

    /**
     * A null result leaves the file unwritten.
     */
    public abstract byte[] convertValueToByteArray(TValue value);
}
