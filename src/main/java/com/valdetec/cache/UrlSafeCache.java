/*
 * Maps any key to the URL-encoded form of its toString before forwarding get, put and delete to a
 * String-keyed cache, so "a b" is stored as "a+b"; clear forwards unchanged.
 */
package com.valdetec.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes keys before passing them to the wrapped cache.
 */
public class UrlSafeCache<TKey, TValue> implements Cache<TKey, TValue> {

    private Cache<String, TValue> internal;

    public UrlSafeCache(Cache<String, TValue> internal) {
        this.internal = internal;
    }

    @Override
    public TValue get(TKey key) {
        String validName = key.toString();

        try {
            // If UTF-8 were unsupported, the exception is only printed and the raw toString is
            // used as the key.
            validName = URLEncoder.encode(validName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TValue rawValue = this.internal.get(validName);

        return rawValue == null ? null : rawValue;
    }

    @Override
    public void put(TKey key, TValue value) {
        String validName = key.toString();

        try {
            validName = URLEncoder.encode(key.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.internal.put(validName, value);
    }

    @Override
    public boolean exists(TKey key) {
        // Answered through get, so a key whose stored value is null counts as absent even when the
        // wrapped cache holds it.
        return get(key) != null;
    }

    @Override
    public void delete(TKey key) {
        String validName = key.toString();

        try {
            validName = URLEncoder.encode(key.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.internal.delete(validName);
    }

    @Override
    public void clear() {
        this.internal.clear();
    }
}
