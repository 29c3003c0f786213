package com.valdetec.util;

import java.util.Collection;

/**
 * Holds several values per key.
 */
public interface Directory<K, V> {

    /**
     * The values under the key, or null when the key was never added.
     */
    Collection<V> get(K key);

    void add(K key, V value);

    boolean remove(K key, V value);

}
