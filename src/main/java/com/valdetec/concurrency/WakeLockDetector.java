/*
 * Keeps a static registry of wake locks and the names they were registered under, so callers can
 * check whether any of them is still held. prune drops entries whose lock is no longer held.
 * getCount, getNames and assertNotWakeLocked prune before reporting, and assertNotWakeLocked
 * throws if anything survives. assertWakeLocked succeeds once it finds one held lock and logs an
 * error otherwise.
 */
package com.valdetec.concurrency;

import android.os.PowerManager;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.HashCodeComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility for discovering zombi wake locks on the system.
 * It essentially works as a reverse counter
 * 
 */
public class WakeLockDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakeLockDetector.class);

    /**
     * Keys are matched by HashCodeComparator rather than equals, so two locks it compares as equal
     * share one entry.
     */
    private static final Map<PowerManager.WakeLock, String> map = Collections.synchronizedMap(new TreeMap<PowerManager.WakeLock, String>(new HashCodeComparator()));

    public static void put(String name, PowerManager.WakeLock wakeLock) {
        LOGGER.trace("Acquiring wakelock for " + name);
        map.put(wakeLock, name);
    }

    /**
     * The name is only logged; removal is by the lock alone.
     */
    public static void remove(String name, PowerManager.WakeLock wakeLock) {
        LOGGER.trace("Removing wakelock for " + name);
        try {
            map.remove(wakeLock);
        } catch (Exception e) {
            LOGGER.error("Error removing wakelock: ", e);
        }
    }

    public static void assertWakeLocked() {
        LOGGER.trace(String.format("assertWakeLocked: Currently holding %s locks", map.size()));
        synchronized (map) {
            Collection<PowerManager.WakeLock> badWakeLocks = null;
            // Example: with locks A (not held), B (held) and C (not held) in map order, A is
            // collected, B ends the loop, and only A is removed while C stays.
            for (PowerManager.WakeLock wakeLock : map.keySet()) {
                if (wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        badWakeLocks = CollectionUtil.add(badWakeLocks, wakeLock);
                    } else {
                        LOGGER.trace(String.format("assertWakeLocked: %s was active", wakeLock));
                        //one of wakeLocks was active, so there is no worry, if others were not held. So we are clearing the wakeLocksmap and out
                        removeAll(map, badWakeLocks);
                        return;
                    }
                }
            }
            // Reached when no held lock was found, including when the map is empty, so an empty
            // registry also logs the failure below.
            removeAll(map, badWakeLocks);
        }
        //all of wake locks were not active, so we could go panic
        LOGGER.error("------------ Assert WakeLocked: Failed! No active locks! ----------------------------");
    }

    private static void removeAll(Map<PowerManager.WakeLock, String> map, Collection<PowerManager.WakeLock> badWakeLocks) {
        if (!CollectionUtil.isNullOrEmpty(map) && !CollectionUtil.isNullOrEmpty(badWakeLocks)) {
            for (PowerManager.WakeLock badWakeLock : badWakeLocks) {
                try {
                    map.remove(badWakeLock);
                } catch (Exception e) {
                    LOGGER.error("Error removing wakelock: ", e);
                }
            }
        }
    }

    public static void assertNotWakeLocked() {
        if (map.size() > 0) {
            // Clear up anything that might not be held.
            prune();

            LOGGER.trace(String.format("assertNotWakeLocked: Currently holding %s locks", map.size()));
            if (map.size() > 0) {
                throw new RuntimeException("Was wake locked: " + map.size());
            }
        }
    }

    private static void prune() {
        if (!CollectionUtil.isNullOrEmpty(map)) {
            Collection<PowerManager.WakeLock> badWakeLocks = null;
            synchronized (map) {
                // Lets take not held locks out.
                for (PowerManager.WakeLock wakeLock : map.keySet()) {
                    // Removal waits until after the loop, since removing from the map while
                    // walking its key set would break the iteration.
                    if (!wakeLock.isHeld()) {
                        badWakeLocks = CollectionUtil.add(badWakeLocks, wakeLock);
                    }
                }
                removeAll(map, badWakeLocks);
            }
        }
    }

    public static int getCount() {
        if (map.size() > 0) {
            prune();
            return map.size();
        } else {
            return 0;
        }
    }

    public static String getNames() {
        StringBuilder stringBuilder = new StringBuilder();
        // The monitor is held across prune and the loop, so the names listed match the pruned
        // contents; prune's own lock on the map simply reenters it. For held locks named a and b,
        // the result is "[a]  [b]  ".
        synchronized (map) {
            if (map.size() > 0) {
                prune();
            }
            for (PowerManager.WakeLock wakeLock : map.keySet()) {
                String wakeLockName = map.get(wakeLock);
                stringBuilder.append("[").append(wakeLockName).append("]  ");
            }
        }
        return stringBuilder.toString();
    }
}
