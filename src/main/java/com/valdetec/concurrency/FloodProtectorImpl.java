package com.valdetec.concurrency;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allows only the first caller to take a region until it is unlocked.
 *
 * Use lock, getTag, and unlock in conjunction to work with this utility.
 */
public class FloodProtectorImpl<T, V> implements FloodProtector<T, V> {

    /**
     * lock() does its check and its put under this monitor, so two callers can't both find a
     * region free and both get true.
     */
    final Object GLOBAL_LOCK = new Object();
    /**
     * The TreeMap has no comparator, so regions must be mutually comparable.
     */
    final Map<T, V> locks = Collections.synchronizedMap(new TreeMap<T, V>());

    @Override
    public synchronized boolean lock(T region, V value) {

        // It has to be synchronized
        synchronized (GLOBAL_LOCK) {

            // We want to have a truthful answer, if its being *used* or not.
            boolean result;

            // Ok, here is our token
            if (!locks.containsKey(region)) {
                locks.put(region, value);
                result = true;
            } else {
                // Then your token is no good.
                result = false;
            }

            return result;
        }
    }

    @Override
    public V getTag(T region) {
        return locks.get(region);
    }

    @Override
    public void unlock(T region) {
        // Removes the region whatever tag holds it; unlocking a free region does nothing.
        locks.remove(region);
    }
}
