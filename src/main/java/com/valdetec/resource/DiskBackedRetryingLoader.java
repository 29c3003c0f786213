/*
 * Wraps a byte-array source so that lookups go through a CacheResourceLoader whose loader is a
 * RetryingResourceLoader over that source, and whose two caches are a disk cache wrapped in
 * UrlSafeCache and a soft in-memory map of searched keys. Both caches are wrapped in
 * SynchronizedCache. search, query, queryAll, clear and delete all delegate to that composed
 * loader. put writes straight into both caches, and the size, expiry and iteration methods act on
 * the disk cache alone.
 */
package com.valdetec.resource;

import com.valdetec.cache.Cache;
import com.valdetec.cache.DiskCache;
import com.valdetec.cache.SoftMemoryCache;
import com.valdetec.cache.SynchronizedCache;
import com.valdetec.cache.UrlSafeCache;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Allows you to load a resource from an unreliable source, and cache it. Will perform retries automatically
 */
public class DiskBackedRetryingLoader<TKey> implements ResourceLoader<TKey, byte[]> {

    /**
     * Kept so that size, expiry and iteration reach the same disk store that the composed loader
     * reads and writes.
     */
    private final DiskCache<String> fileCache;
    private final Cache<TKey, byte[]> safeFileNameLoader;
    private final Cache<TKey, Boolean> searchCache;

    private final CacheResourceLoader<TKey, byte[]> internal;

    public DiskBackedRetryingLoader(File parent, ResourceLoader<TKey, byte[]> source, long expires, long size, final long waitTime, int trys) {
        // DiskCache takes size before expiry, while this constructor takes expires before size, so
        // the two arguments are swapped when passed on.
        this(new DiskCache<String>(parent, size, expires), source, waitTime, trys);
    }

    public DiskBackedRetryingLoader(DiskCache<String> cache, ResourceLoader<TKey, byte[]> source, final long waitTime, int trys) {
        this.fileCache = cache;

        // Run by the retrying loader after every missed or failed attempt; Thread.sleep takes
        // milliseconds, so waitTime is in milliseconds.
        Runnable doWait = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace and ends the wait early, so the
                    // retry loop carries on with its next attempt.
                    e.printStackTrace();
                }
            }
        };

        // This same wrapped instance goes to CacheResourceLoader and is written by put, so values
        // stored by put are seen by later queries.
        this.safeFileNameLoader = new SynchronizedCache<TKey, byte[]>(new UrlSafeCache<TKey, byte[]>(fileCache));
        this.searchCache = new SynchronizedCache<TKey, Boolean>(new SoftMemoryCache<TKey, Boolean>());

        RetryingResourceLoader<TKey, byte[]> retrying = new RetryingResourceLoader<TKey, byte[]>(source, doWait, trys);
        this.internal = new CacheResourceLoader<TKey, byte[]>(retrying, searchCache, safeFileNameLoader);
    }

    @Override
    public boolean search(TKey key) throws Exception {
        return internal.search(key);
    }

    @Override
    public byte[] query(TKey key) throws Exception {
        return internal.query(key);
    }

    @Override
    public List<byte[]> queryAll(List<TKey> keys) throws Exception {
        return internal.queryAll(keys);
    }

    public void clear(){
        internal.clear();
    }

    public void delete(TKey key) {
        internal.delete(key);
    }

    public void put(TKey key, byte[] value) {
        safeFileNameLoader.put(key, value);
        // Marks the key as found alongside storing its bytes, so the in-memory search cache agrees
        // with the disk cache.
        searchCache.put(key, true);
    }

    public void setMaxSize(long maxSize) {
        fileCache.setMaxSize(maxSize);
    }

    public long getMaxSize() {
        return fileCache.getMaxSize();
    }

    public long getExpiresTimeout() {
        return fileCache.getExpiresTimeout();
    }

    public void setExpiresTimeout(long timeout) {
        fileCache.setExpiresTimeout(timeout);
    }

    /**
     * Entries are keyed by the String keys the disk cache holds, not by TKey.
     */
    public Iterator<Map.Entry<String, byte[]>> iterator() {
        return fileCache.iterator();
    }
}
