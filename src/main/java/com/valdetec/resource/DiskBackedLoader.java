/*
 * Caches byte values from a source in a String-keyed Cache, by default a DiskCache in a directory,
 * and keeps search answers in memory. A CacheResourceLoader does the caching, reaching the
 * String-keyed cache through a UrlSafeCache that accepts TKey keys, and every method forwards to
 * it.
 */
package com.valdetec.resource;

import com.valdetec.cache.Cache;
import com.valdetec.cache.DiskCache;
import com.valdetec.cache.MemoryCache;
import com.valdetec.cache.UrlSafeCache;

import java.io.File;
import java.util.List;

public class DiskBackedLoader<TKey> implements ResourceLoader<TKey, byte[]> {

    private final Cache<String, byte[]> fileCache;
    private final CacheResourceLoader<TKey, byte[]> internal;

    public DiskBackedLoader(File parent, ResourceLoader<TKey, byte[]> source, long expires, long size, long waitTime){
        // DiskCache takes size before expires, the reverse of this constructor's order.
        this(new DiskCache(parent, size, expires), source);
    }

    public DiskBackedLoader(Cache<String, byte[]> cache, ResourceLoader<TKey, byte[]> source){
        fileCache = cache;
        Cache<TKey, byte[]> safeFileNameLoader = new UrlSafeCache<TKey, byte[]>(fileCache);
        Cache<TKey, Boolean> searchCache = new MemoryCache<TKey, Boolean>();
        internal = new CacheResourceLoader
                <TKey, byte[]>(source, searchCache, safeFileNameLoader);

    }
    public boolean search(TKey key) throws Exception {
        return internal.search(key);
    }

    public byte[] query(TKey key) throws Exception {
        return internal.query(key);
    }

    public List<byte[]> queryAll(List<TKey> keys) throws Exception {
        return internal.queryAll(keys);
    }

    public void clear() {
        internal.clear();
    }

}
