package com.valdetec.resource;

import java.util.List;

/**
 * Looks values up by key; any failure is thrown to the caller.
 */
public interface ResourceLoader<TKey, TValue> {

    public boolean search(TKey key) throws Exception;

    public TValue query(TKey key) throws Exception;

    public List<TValue> queryAll(List<TKey> keys) throws Exception;
}
