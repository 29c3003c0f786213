package com.valdetec.concurrency;

/**
 * Holds wake locks by key.
 */
public interface WakeLockManager {

	void acquire(String key);

	void acquire(String key, int timeout);

	void release(String key);

	void releaseExpiredLocks();

	boolean isHeld(String key);

}
