/*
 * Wraps another cache, forwards every operation to it, and records caches in a static registry
 * keyed by a purge name so they can be cleared as a group. Each wrapper registers itself under
 * com.valdetec.cache.all when it is constructed. purgeRegistered clears one name's group and
 * purgeAllRegistered clears every group, with the static methods synchronized on the class.
 */
package com.valdetec.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AutoPurgeCache<TKey, TValue> implements com.valdetec.cache.Cache<TKey, TValue> {

    private static final Map<String, Collection<com.valdetec.cache.Cache>> purgingCaches = new HashMap<String, Collection<com.valdetec.cache.Cache>>();
    private final Cache<TKey, TValue> internal;

    public AutoPurgeCache(Cache<TKey, TValue> internal) {
        this.internal = internal;
        register("com.valdetec.cache.all", this);
    }

    /**
     * Registers twice: the wrapper under the shared all name, and the inner cache under
     * com.valdetec.cache plus purgeUri, e.g. images gives com.valdetec.cache.images.
     */
    public AutoPurgeCache(String purgeUri, SoftMemoryCache<TKey, TValue> cache) {
        this((Cache<TKey, TValue>) cache);
        register("com.valdetec.cache." + purgeUri, cache);
    }

    /**
     * Creates a group on first use of a name; registering the same cache again adds a duplicate
     * that is cleared twice.
     */
    public synchronized static void register(String observing, Cache cache) {
        Collection<Cache> purgeCollection = purgingCaches.get(observing);

        if (purgeCollection == null) {
            purgeCollection = new ArrayList<Cache>();

            purgingCaches.put(observing, purgeCollection);
        }

        purgeCollection.add(cache);
    }

    public synchronized static void purgeAllRegistered() {
        for (Collection<Cache> caches : purgingCaches.values()) {
            for (Cache cache : caches) {
                cache.clear();
            }
        }
    }

    public synchronized static void purgeRegistered(String observing) {
        Collection<Cache> caches = purgingCaches.get(observing);

        if (caches != null) {
            for (Cache cache : caches) {
                cache.clear();
            }
        }
    }

    @Override
    public TValue get(TKey key) {
        return internal.get(key);
    }

    @Override
    public void put(TKey key, TValue value) {
        internal.put(key, value);
    }

    @Override
    public boolean exists(TKey key) {
        return internal.exists(key);
    }

    @Override
    public void delete(TKey key) {
        internal.delete(key);
    }

    @Override
    public void clear() {
        internal.clear();
    }
}
