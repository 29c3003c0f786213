package com.valdetec.cache;

import com.valdetec.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Byte arrays stored one file per key under root, like StreamDiskCache. A file older than
 * expiresTimeout reads as a miss and is deleted. Each put trims the oldest files until the total
 * is within maxSize, so no cleaner thread is needed. Everything in root counts as an entry.
 */
public class DiskCache<TKey> implements IterableCache<TKey, byte[]> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskCache.class);

    private final File root;
    private long maxSize;
    private long expiresTimeout;

    public DiskCache(File root, long maxSize, long expiresTimeout) {
        this.root = root;
        this.maxSize = maxSize;
        this.expiresTimeout = expiresTimeout;

        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalStateException("Root not able to mkdirs");
        }
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        trim();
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
    public synchronized byte[] get(TKey key) {
        File file = getFileByKey(key);

        if (!file.isFile()) {
            return null;
        }

        if (isTooOld(file)) {
            file.delete();
            return null;
        }

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
            StreamUtil.copy(new FileInputStream(file), output);
            return output.toByteArray();
        } catch (IOException e) {
            LOGGER.error("Exception", e);
            return null;
        }
    }

    /**
     * A null or empty value leaves no file, so it reads back as a miss.
     */
    @Override
    public synchronized void put(TKey key, byte[] value) {
        File file = getFileByKey(key);
        file.delete();

        try {
            StreamUtil.saveByteArrayToFile(file, value);
        } catch (IOException e) {
            LOGGER.error("Fatal error writting to cache.", e);
        }

        trim();
    }

    @Override
    public synchronized boolean exists(TKey key) {
        File file = getFileByKey(key);
        return file.isFile() && !isTooOld(file);
    }

    @Override
    public synchronized void delete(TKey key) {
        getFileByKey(key).delete();
    }

    @Override
    public synchronized void clear() {
        for (File file : listFiles()) {
            file.delete();
        }
    }

    /**
     * Reads every live entry up front. Keys are the decoded file names, so they are Strings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized Iterator<Map.Entry<TKey, byte[]>> iterator() {
        List<Map.Entry<TKey, byte[]>> entries = new ArrayList<Map.Entry<TKey, byte[]>>();

        for (File file : listFiles()) {
            try {
                TKey key = (TKey) URLDecoder.decode(file.getName(), "UTF-8");
                byte[] value = get(key);

                if (value != null) {
                    entries.add(new AbstractMap.SimpleEntry<TKey, byte[]>(key, value));
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return entries.iterator();
    }

    /**
     * Deletes from the oldest end until the total is within maxSize. A maxSize of zero or less
     * never trims.
     */
    private synchronized void trim() {
        if (maxSize <= 0) {
            return;
        }

        List<File> files = listFiles();
        long currentSize = 0;
        for (File file : files) {
            currentSize += file.length();
        }

        // Newest first, so the oldest file is removed from the end.
        Collections.sort(files, LastModifiedComparator.getInstance());

        for (int i = files.size() - 1; i >= 0 && currentSize > maxSize; i--) {
            currentSize -= files.get(i).length();
            files.get(i).delete();
        }
    }

    private List<File> listFiles() {
        List<File> result = new ArrayList<File>();
        File[] files = root.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    /**
     * A maxAge of zero or less disables expiry, as in StreamDiskCache.
     */
    private boolean isTooOld(File file) {
        return expiresTimeout > 0 && System.currentTimeMillis() - file.lastModified() >= expiresTimeout;
    }

    private File getFileByKey(TKey key) {
        try {
            return new File(root, URLEncoder.encode(key.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not encode key: " + key, e);
        }
    }
}
