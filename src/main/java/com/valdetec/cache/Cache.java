package com.valdetec.cache;

public interface Cache<TKey, TValue> {

    public TValue get(TKey key);

    public void put(TKey key, TValue value);

    public boolean exists(TKey key);

    public void delete(TKey key);

    public void clear();
}
