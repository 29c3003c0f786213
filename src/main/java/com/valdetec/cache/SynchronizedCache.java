/*
 * Wraps another cache so that every operation runs while holding this wrapper's monitor, which
 * serialises calls made through the same wrapper instance but not calls that reach the wrapped
 * cache by another route.
 */
package com.valdetec.cache;

public class SynchronizedCache<TKey, TValue> implements Cache<TKey, TValue> {

    private final Cache<TKey, TValue> internal;

    public SynchronizedCache(Cache<TKey, TValue> internal) {
        this.internal = internal;
    }

    @Override
    public synchronized TValue get(TKey key) {
        return this.internal.get(key);
    }

    @Override
    public synchronized void put(TKey key, TValue value) {
        this.internal.put(key, value);
    }

    @Override
    public synchronized boolean exists(TKey key) {
        return this.internal.exists(key);
    }

    @Override
    public synchronized void delete(TKey key) {
        this.internal.delete(key);
    }

    @Override
    public synchronized void clear() {
        this.internal.clear();
    }
}
