package com.valdetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory store; null values are kept.
 */
public class MemoryKeyValueStore<K, V> implements KeyValueStore<K, V> {

    private final Map<K, V> map = new HashMap<K, V>();

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized void remove(K key) {
        map.remove(key);
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }

}
