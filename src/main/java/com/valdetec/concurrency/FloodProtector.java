package com.valdetec.concurrency;

/**
 * Define a way to "take" a region for a moment in time, trivially.
 *
 * You can check if its locked, get the tag, and unlock, etc.
 *
 * Please see {@link FloodProtectorImpl} for a simple implementation.
 */
public interface FloodProtector<T, V> {

    /**
     * The lock the region. Tag it with a value that will allow other callers
     * to see who locked it.
     *
     * If the lock is taken, this will return false.
     *
     * @param region the region to lock
     * @param value the tag for the region
     * @return true if the lock was taken by this call
     */
    boolean lock(T region, V value);

    /**
     * Get the value associated with a locked region.
     * Return null if it's unlocked or there was an error.
     * @param region the region to look up
     * @return the tag of the region
     */
    V getTag(T region);

    /**
     * Unlock the region.
     *
     * @param region the region to unlock
     */

    void unlock(T region);

}
