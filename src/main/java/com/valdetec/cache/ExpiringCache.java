/*
 * Wraps another Cache with a sliding deadline per key. Every put, and every get or exists on a
 * live key, sets that key's deadline to now plus timeout. A key with no deadline, or whose
 * deadline has passed, counts as expired even if the wrapped cache still holds it, and its
 * deadline is dropped once it is checked.
 */
package com.valdetec.cache;

import java.util.HashMap;
import java.util.Map;

public class ExpiringCache<TKey, TValue> implements Cache<TKey, TValue> {

    private final Cache<TKey, TValue> internal;
    private final Map<TKey, Long> expires = new HashMap<TKey, Long>();
    private final long timeout;

    public ExpiringCache(Cache<TKey, TValue> internal, long timeout) {
        this.internal = internal;
        this.timeout = timeout;
    }

    @Override
    public TValue get(TKey key) {
        TValue returnVal;

        if (!hasExpired(key)) {
            returnVal = internal.get(key);
            expires.put(key, System.currentTimeMillis() + timeout);
        } else {
            expires.remove(key);
            returnVal = null;
        }

        return returnVal;
    }

    private boolean hasExpired(TKey key) {
        Long expires = this.expires.get(key);
        // Example: with timeout 5000, a put at t=0 gives deadline 5000; a get at 4000 moves it to
        // 9000, and any check at 9000 or later reports expiry.
        return (expires == null || System.currentTimeMillis() >= expires);
    }

    @Override
    public void put(TKey key, TValue value) {
        expires.put(key, System.currentTimeMillis() + timeout);
        internal.put(key, value);
    }

    @Override
    public boolean exists(TKey key) {
        boolean returnVal;

        if (hasExpired(key)) {
            returnVal = false;
            expires.remove(key);
        } else {
            returnVal = internal.exists(key);
            expires.put(key, System.currentTimeMillis() + timeout);
        }

        return returnVal;
    }

    @Override
    public void delete(TKey key) {
        expires.remove(key);
        internal.delete(key);
    }

    @Override
    public void clear() {
        expires.clear();
        internal.clear();
    }
}
