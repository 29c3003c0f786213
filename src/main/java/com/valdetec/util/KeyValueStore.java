package com.valdetec.util;

public interface KeyValueStore<TKey, TValue> {

    void put(TKey key, TValue value);

    TValue get(TKey key);

    void remove(TKey key);

    void clear();

}
