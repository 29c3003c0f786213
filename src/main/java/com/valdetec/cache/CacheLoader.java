/*
 * A resource loader that also accepts writes, single deletions and clearing.
 */
package com.valdetec.cache;

import com.valdetec.resource.ResourceLoader;

public interface CacheLoader<TKey, TValue> extends ResourceLoader<TKey, TValue> {

    public void put(TKey key, TValue value);

    public void delete(TKey key);

    public void clear();
}
