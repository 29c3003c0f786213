/*
 * Puts the inherited SoftMemoryCache layer in front of another Cache. Writes go to the wrapped
 * cache and drop the local copy, and on a local miss reads fill the local layer from the wrapped
 * cache.
 */
package com.valdetec.cache;

public class SoftMemoryWrapperCache<Key, Value> extends SoftMemoryCache<Key, Value> {

    private Cache<Key, Value> internal;

    public SoftMemoryWrapperCache(Cache<Key, Value> internal) {
        this.internal = internal;
    }

    @Override
    public void put(Key key, Value value) {
        internal.put(key, value);
        // Dropping the local entry makes the next get reload the stored value from the wrapped
        // cache.
        super.delete(key);
    }

    @Override
    public Value get(Key key) {
        Value value = super.get(key);

        if (value == null) {
            value = internal.get(key);

            if (value != null) {
                super.put(key, value);
            }
        }

        return value;
    }

    @Override
    public boolean exists(Key key) {
        return super.exists(key) || internal.exists(key);
    }

    @Override
    public void delete(Key key) {
        super.delete(key);
        internal.delete(key);
    }

    @Override
    public void clear() {
        super.clear();

        if (internal != null) {
            internal.clear();
        }
    }

}
