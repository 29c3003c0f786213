/*
 * Keeps one file per key under a root directory, hands stored data back as buffered file streams,
 * and bounds the total size with a background thread. currentSize tracks the byte total and
 * sortedFiles the known files ordered by LastModifiedComparator; put, delete, clear and eviction
 * each adjust both, under sizeLock and the set's own monitor. put raises hasAdded and notifies
 * cleanerWatch so the CleanerDaemon runs a pass, deleting the file ordered last until the total is
 * no more than maxSize. get also enforces age, deleting a file older than expiresTimeout instead
 * of returning it.
 */
package com.valdetec.cache;

import com.valdetec.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The point of this class is to be a temporary store to get input streams in and out.
 */
public final class StreamDiskCache<TKey> implements Cache<TKey, InputStream> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskCache.class);

    /**
     * Set by put and cleared by the cleaner after each pass, so an add made while the cleaner is
     * busy still triggers another pass instead of being missed before it waits.
     */
    private boolean hasAdded;
    private long currentSize;
    private final TreeSet<File> sortedFiles = new TreeSet<File>(LastModifiedComparator.getInstance());
    private final Object cleanerWatch = new Object();
    private final Object sizeLock = new Object();
    private long maxSize;
    private final File root;
    private long expiresTimeout;

    public StreamDiskCache(File root, long maxSize, long expiresTimeout) {
        this.maxSize = maxSize;
        this.root = root;
        this.expiresTimeout = expiresTimeout;

        // Ensures root is a directory: it is created if absent, or deleted and recreated if a
        // plain file sits there; any failure throws IllegalStateException.
        if (!root.exists()) {
            if (!root.mkdirs()) {
                throw new IllegalStateException("Root not able to mkdirs");
            }
        } else if (!root.isDirectory()) {
            if (!root.delete()) {
                throw new IllegalStateException("Root not able to delete");
            }

            if (!root.mkdirs()) {
                throw new IllegalStateException("Root not able to mkdirs");
            }
        }

        // Files left from earlier use count toward currentSize and become eviction candidates.
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                currentSize += file.length();

                sortedFiles.add(file);
            }
        }

        // With a maxSize of zero or less no cleaner is started and the size is never bounded; a
        // later setMaxSize then has no thread to wake.
        if (maxSize > 0) {
            Thread cleanerDaemon = new CleanerDaemon();
            cleanerDaemon.start();
        }
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;

        synchronized (cleanerWatch) {
            cleanerWatch.notify();
        }
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setExpiresTimeout(long expiresTimeout) {
        this.expiresTimeout = expiresTimeout;
    }

    public long getExpiresTimeout() {
        return expiresTimeout;
    }

    @Override
    public void clear() {
        synchronized (sizeLock) {
            currentSize = 0;
        }

        synchronized (sortedFiles) {
            for (File file : sortedFiles) {
                file.delete();
            }

            sortedFiles.clear();
        }
    }

    @Override
    public InputStream get(TKey key) {
        File file = getFileByKey(key);

        InputStream input = null;

        synchronized (file) {
            try {
                input = getStreamForFile(file);
            } catch (IllegalStateException e) {
                nukeFromCache(file);
                return null;
            } catch (IOException e) {
                LOGGER.error("Exception", e);
                return null;
            }

            synchronized (sortedFiles) {
                sortedFiles.add(file);
            }
        }

        // The caller owns the returned stream and must close it.
        return input;
    }

    @Override
    public void put(TKey key, InputStream value) {
        try {
            File file = getFileByKey(key);

            // Removing the old file first subtracts its length, so currentSize gains only the new
            // copy's size.
            if (file.exists()) {
                nukeFromCache(file);
            }

            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
            long size = StreamUtil.copy(value, outputStream);

            synchronized (sizeLock) {
                currentSize += size;
            }

            synchronized (sortedFiles) {
                sortedFiles.add(file);
            }

            // Flagging before notifying means the cleaner runs once more even if it is mid-pass
            // rather than waiting.
            synchronized (cleanerWatch) {
                hasAdded = true;
                cleanerWatch.notify();
            }
        } catch (IOException e) {
            LOGGER.error("Fatal error writting to cache.", e);
        }
    }

    @Override
    public boolean exists(TKey key) {
        return getFileByKey(key).exists();
    }

    @Override
    public void delete(TKey key) {
        File file = getFileByKey(key);
        if (file.exists()) {
            nukeFromCache(file);
        }
    }

    private File getFileByKey(TKey key) {
        return getFileForPath(getFileNameForKey(key));
    }

    /**
     * The length is read before deletion because a deleted file reports length 0, which would
     * leave currentSize too high.
     */
    private void nukeFromCache(File file) {
        synchronized (sizeLock) {
            currentSize -= file.length();
        }

        synchronized (sortedFiles) {
            sortedFiles.remove(file);
        }

        file.delete();
    }

    private class CleanerDaemon extends Thread {
        public CleanerDaemon() {
            this.setDaemon(true);
            this.setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Works from a snapshot of the total and subtracts each freed size from both
                    // copies, so bytes added meanwhile are seen only on the next pass. Example:
                    // maxSize 100, total 150, and files of 40 then 30 ordered last: removing them
                    // leaves 110, then 80, and the loop stops.
                    long currentSize;
                    synchronized (sizeLock) {
                        currentSize = StreamDiskCache.this.currentSize;
                    }

                    while (currentSize > maxSize) {
                        File file;
                        synchronized (sortedFiles) {
                            // An empty set ends the pass even if the counted total is still above
                            // maxSize.
                            if (sortedFiles.size() == 0) {
                                break;
                            }

                            file = sortedFiles.last();

                            sortedFiles.remove(file);
                        }

                        long fileSize = file.length();

                        synchronized (file) {
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        synchronized (sizeLock) {
                            currentSize -= fileSize;
                            StreamDiskCache.this.currentSize -= fileSize;
                        }
                    }

                    // Waits only when no put arrived since the last pass; in either case hasAdded
                    // is reset before looping.
                    synchronized (cleanerWatch) {
                        if (!hasAdded) {
                            try {
                                cleanerWatch.wait();
                            } catch (InterruptedException e) {
                                LOGGER.error("ERROR:", e);
                            }
                        }

                        hasAdded = false;
                    }
                } catch (Exception e) {
                    LOGGER.error("ERROR:", e);
                    return;
                }
            }
        }
    }

    /**
     * URL-encoding gives each key one flat file name, e.g. "a/b c" becomes "a%2Fb+c", so a key
     * cannot name a subdirectory.
     */
    private final String getFileNameForKey(TKey key) {
        try {
            return URLEncoder.encode(key.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not encode key: " + key, e);
        }
    }

    private File getFileForPath(String path) {
        return this.root == null ? null : getFileForPath(this.root, path);
    }

    public long getCurrentSize() {
        return currentSize;
    }

    private static boolean isTooOld(File file, long maxAge) {
        return isTooOld(getAge(file), maxAge);
    }

    private static long getAge(File file) {
        return System.currentTimeMillis() - file.lastModified();
    }

    private static boolean isTooOld(long age, long maxAge) {
        // A maxAge of zero or less disables expiry; otherwise reaching the limit already counts,
        // e.g. with a limit of 60000 ms a file modified 60000 ms ago is too old.
        return (maxAge > 0) && (age >= maxAge);
    }

    private static File getFileForPath(File root, String path) {
        return new File(root, path);
    }

    private InputStream getStreamForFile(File file) throws IOException {
        return getStreamForFile(file, this.expiresTimeout);
    }

    /**
     * The order of checks decides how get reacts: a missing file throws FileNotFoundException, an
     * expired one IllegalStateException, and existence is checked again under the file's monitor
     * just before opening.
     */
    private static InputStream getStreamForFile(File file, long expiresTimeout) throws IOException, IllegalStateException {
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        if (isTooOld(file, expiresTimeout)) {
            throw new IllegalStateException("Too old!");
        }

        synchronized (file) {
            if (!file.exists()) {
                throw new FileNotFoundException();
            }

            return new BufferedInputStream(new FileInputStream(file));
        }
    }
}
