/*
 * Map view over a Guava cache whose values are held softly, so the garbage collector may drop them
 * under memory pressure, with optional expiry after write. The constructor stores the sizing
 * settings and then calls init, which reads them to build the cache. Single-key operations, size,
 * isEmpty and clear hold the lock; keySet, entrySet and values return the cache's views without
 * it.
 */
package com.valdetec.cache;

import com.google.common.cache.CacheBuilder;
import com.valdetec.util.MapUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentSoftMemoryCache<TKey, TValue> implements Map<TKey, TValue> {

    private static final Logger logger = LoggerFactory.getLogger(ConcurrentSoftMemoryCache.class);
    /**
     * Static, so one lock is shared by every instance and their locked calls wait on each other.
     */
    protected static final Object lock = new Object();
    protected ConcurrentMap<TKey, TValue> cache;
    protected int initialCapacity;
    protected long expirationInMinutes;
    protected int maxConcurrentThreads;

    public ConcurrentSoftMemoryCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) throws Exception {
        this.initialCapacity = initialCapacity;
        this.expirationInMinutes = expirationInMinutes;
        this.maxConcurrentThreads = maxConcurrentThreads;
        init();
    }

    /**
     * Must run after the three fields are set, as the constructor does; Guava rejects a
     * concurrency level below 1 or a negative initial capacity.
     */
    protected void init() throws Exception {
        CacheBuilder cacheBuilder = CacheBuilder.newBuilder();

        cacheBuilder.concurrencyLevel(maxConcurrentThreads);
        cacheBuilder.initialCapacity(initialCapacity);
        cacheBuilder.softValues();

        // Zero or negative minutes means no expiry; for example, 5 minutes becomes 300 seconds
        // after each write.
        if (expirationInMinutes > 0) {
            cacheBuilder.expireAfterWrite(expirationInMinutes * 60, TimeUnit.SECONDS);
        }

        com.google.common.cache.Cache<TKey, TValue> builtCache = cacheBuilder.build();

        cache = builtCache.asMap();
    }

    @Override
    public TValue get(Object key) {
        if (key == null) {
            logger.error("Failed to get resource from cache: null or empty key");
            return null;
        }

        synchronized (lock) {
            return cache.get(key);
        }
    }

    @Override
    public TValue put(TKey key, TValue value) {
        // Nulls are refused and return null, the same result as a put with no previous value.
        if (key == null || value == null) {
            logger.error("Failed to add resource to cache: invalid key value pairs");
            return null;
        }

        synchronized (lock) {
            return cache.put(key, value);
        }
    }

    @Override
    public void putAll(Map<? extends TKey, ? extends TValue> map) {
        // When MapUtil.isNullOrEmpty returns true the call only logs, leaving the cache unchanged.
        if (MapUtil.isNullOrEmpty(map)) {
            logger.error("Failed to add all resources to cache: invalid key value pairs");
            return;
        }

        synchronized (lock) {
            cache.putAll(map);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }

        synchronized (lock) {
            return cache.containsKey(key);
        }
    }

    @Override
    public boolean containsValue(Object value) {
        if (value == null) {
            return false;
        }

        synchronized (lock) {
            return cache.containsValue(value);
        }
    }

    @Override
    public TValue remove(Object key) {
        if (key == null) {
            return null;
        }

        synchronized (lock) {
            return cache.remove(key);
        }
    }

    @Override
    public Set<TKey> keySet() {
        // The returned views are live and are read outside the lock.
        return cache.keySet();
    }

    @Override
    public Set<Entry<TKey, TValue>> entrySet() {
        return cache.entrySet();
    }

    @Override
    public Collection<TValue> values() {
        return cache.values();
    }

    @Override
    public int size() {
        synchronized (lock) {
            return cache.size();
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return cache.isEmpty();
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            cache.clear();
        }
    }
}
