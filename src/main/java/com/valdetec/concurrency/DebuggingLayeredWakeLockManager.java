/*
 * Adds debug logging around LayeredWakeLockManager: each acquire and release delegates to the
 * parent first, then logs the key and any timeout.
 */
package com.valdetec.concurrency;

import android.content.Context;
import android.os.PowerManager;

import com.valdetec.important.Scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingLayeredWakeLockManager extends LayeredWakeLockManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingLayeredWakeLockManager.class);

    public DebuggingLayeredWakeLockManager(Context applicationContext) {
        super(applicationContext);
    }

    public DebuggingLayeredWakeLockManager(Context applicationContext, Scheduler scheduler) {
        super(applicationContext, scheduler);
    }

    public DebuggingLayeredWakeLockManager(PowerManager powerManager, Scheduler scheduler) {
        super(powerManager, scheduler);
    }

    @Override
    public void acquire(String key) {
        super.acquire(key);

        LOGGER.debug("Acquired key: " + key);

    }

    @Override
    public void acquire(String key, int delayInMillis) {
        super.acquire(key, delayInMillis);

        LOGGER.debug("Acquired key: " + key + " with timeout of " + delayInMillis);

    }

    @Override
    public void release(String key) {
        super.release(key);

        LOGGER.debug("Released key: " + key);

        // After each release, checks the wake lock that getWakeLock returns for the parent's
        // powerManager and logs at warn level whether it is still held. This shows, after every
        // release, whether the device is still kept awake.
        if (getWakeLock(powerManager).isHeld()) {
            LOGGER.warn("There ARE wakelocks held still!");
        } else {
            LOGGER.warn("There are NO wakelocks held anymore!");
        }
    }
}
