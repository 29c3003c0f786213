/*
 * Serializes access by making each method synchronized on this wrapper, so only one thread at a
 * time is inside any of them. query calls the inner loader directly, while search and queryAll use
 * DefaultResourceLoader's implementations.
 */
package com.valdetec.resource;

import java.util.List;

/**
 * Sychronizes the calls to the resource loader
 */
public class SynchronizedResourceLoader<TKey, TValue> extends DefaultResourceLoader<TKey, TValue> {

    private final ResourceLoader<TKey, TValue> internal;

    public SynchronizedResourceLoader(ResourceLoader<TKey, TValue> internal) {
        this.internal = internal;
    }


    @Override
    public synchronized TValue query(TKey key) throws Exception {
        return internal.query(key);
    }

    @Override
    public synchronized boolean search(TKey key) throws Exception {
        return super.search(key);
    }

    @Override
    public synchronized List<TValue> queryAll(List<TKey> keys) throws Exception {
        return super.queryAll(keys);
    }
}
