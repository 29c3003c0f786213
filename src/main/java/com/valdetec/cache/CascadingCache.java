/*
 * Treats an ordered list of caches as one cache: reads stop at the first cache that answers, while
 * writes and removals go to all of them.
 */
package com.valdetec.cache;

import java.util.List;

public class CascadingCache<TKey, TValue> implements Cache<TKey, TValue> {

    private final List<Cache<TKey, TValue>> listOfCaches;

    public CascadingCache(List<Cache<TKey, TValue>> listOfCaches) {
        this.listOfCaches = listOfCaches;
    }

    @Override
    public TValue get(TKey key) {
        // With caches [A, B], where A lacks the key and B holds it, B's value is returned and A is
        // not filled; an empty list yields null.
        for (Cache<TKey, TValue> cache : listOfCaches) {
            TValue value = cache.get(key);

            if (value != null) {
                return value;
            }
        }

        return null;
    }

    @Override
    public void put(TKey key, TValue value) {
        for (Cache<TKey, TValue> cache : listOfCaches) {
            cache.put(key, value);
        }
    }

    @Override
    public boolean exists(TKey key) {
        for (Cache<TKey, TValue> cache : listOfCaches) {
            if (cache.exists(key)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void delete(TKey key) {
        for (Cache<TKey, TValue> cache : listOfCaches) {
            cache.delete(key);
        }
    }

    @Override
    public void clear() {
        for (Cache<TKey, TValue> cache : listOfCaches) {
            cache.clear();
        }
    }
}
