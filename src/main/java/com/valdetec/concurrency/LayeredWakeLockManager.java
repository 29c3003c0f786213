package com.valdetec.concurrency;

import android.content.Context;
import android.os.PowerManager;

import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.important.schedulers.TimerScheduler;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.HashCodeComparator;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This one implements time outs through a scheduler, so you can make sure to get rid of your wake locks.
 *
 */
public class LayeredWakeLockManager implements WakeLockManager {

    /**
     * Lock lifetimes above this many milliseconds are only logged as a warning on release; they
     * are not cut short.
     */
    private static final long MAX_ALLOWED_DURATION = 1000L;

    private static final Logger LOGGER = LoggerFactory.getLogger(LayeredWakeLockManager.class);
    private static final String NAME = LayeredWakeLockManager.class.getSimpleName();
    /**
     * One process-wide, reference-counted wake lock backs every key and every manager. Each new
     * Tuple acquires it once and each destroy releases it once.
     */
    private static volatile PowerManager.WakeLock WAKE_LOCK;

    protected final PowerManager powerManager; // The android power manager
    private final Scheduler scheduler; // Schedule next tasks

    // Synchronized map; iterating it must hold the map's own monitor.
    private Map<String, Tuple> locks = Collections.synchronizedMap(new HashMap<String, Tuple>(10)); // the locks that are out there.

    /**
     * If our scheduler says some task is complete, we should probably free up the wake lock
     * that was acquired. We do it in the name!
     */
    private final Observer<String> onScheduleComplete = new Observer<String>() {
        @Override
        public void notify(Object sender, String key) {
            try {
                if (!locks.containsKey(key)) {
                    // This is bad. it could mean a dead lock somehwere..
                    // but may also just simply mean that it was already
                    // deallocated, So here it doesnt exist.
                    return;
                }
            } catch (Exception e) {
                LOGGER.warn("Null key? " + key);
                return;
            }

            // Once the deadline has passed, this single release destroys the lock even if other
            // acquires on the key are still outstanding, because passing the deadline counts as
            // expired.
            release(key);
        }
    };

    public LayeredWakeLockManager(PowerManager powerManager, Scheduler scheduler) {
        this.powerManager = powerManager;
        // this.scheduler is never null. A given scheduler is scoped by the constructing thread's
        // name; otherwise a private TimerScheduler is used.
        this.scheduler = scheduler != null ?
                new ScopedScheduler(scheduler, Thread.currentThread().getName() + "|"):
                new TimerScheduler();

        // Every elapsed timeout comes back through release(key).
        this.scheduler.onScheduleComplete(onScheduleComplete);
    }

    public LayeredWakeLockManager(Context applicationContext) {
        this(AndroidUtil.getPowerManager(applicationContext), null);
    }

    public LayeredWakeLockManager(Context applicationContext, Scheduler scheduler) {
        this(AndroidUtil.getPowerManager(applicationContext), scheduler);
    }

    /**
     * Are there more locks? Check the android wake lock reference counter
     *
     * @return True if there are still some
     */
    private boolean hasMoreLocks() {
        PowerManager.WakeLock wakeLock = getWakeLock(powerManager);
        // If the lock is held, we have locks.
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * Acquire a lock. Provide a unique identifier
     *
     * @param key A identifier for this specific lock. You *must* provide the same key to release as you do in the acquire
     */
    @Override
    public void acquire(String key) {
        // A timeout of 0 schedules nothing, so the lock lasts until it is released as often as it
        // was acquired.
        acquire(key, 0);
    }

    /**
     * Acquire a lock. Provide a unique identifier and a timeout in milliseconds.
     * <p />
     * If its alive beyond the timeout, then it will be released.
     *
     * @param key     A identifier for this specific lock.
     * @param timeout in milliseconds
     */
    @Override
    public void acquire(String key, int timeout) {
        // The unsynchronized lookup is repeated under this before creating, so each key gets only
        // one Tuple and one underlying acquire.
        Tuple tuple = locks.get(key);

        if (tuple == null) {

            synchronized (this) {
                tuple = locks.get(key);
                if (tuple == null) {
                    tuple = new Tuple(powerManager, key, timeout);

                    // Only the first acquire of a key schedules its timeout; later acquires
                    // neither extend nor reschedule it.
                    if (timeout != 0) {
                        scheduleWakelockTimeout(key, timeout);
                    }

                    // You should only have to add it once.
                    // After that we are simply incrementing the hit count
                    locks.put(key, tuple);
                } else {
                    tuple.increment();
                }
            }

        } else {
            // Locks the same tuple monitor that release uses, so an increment can't interleave
            // with a decrement and teardown.
            synchronized (tuple) {
                // It means someone else has encountered it first.
                // They might have been faster at acquiring the well-timed lock
                // but now we are racing to increment it.
                if (!tuple.isDestroyed()) {
                    tuple.increment();
                    return;
                }
            }
            // The tuple was released in the meantime, so start over with a fresh one.
            acquire(key, timeout);
        }
    }

    @Override
    public void release(String key) {
        // Releasing an unknown key does nothing. Without a timeout, three acquires of a key need
        // three releases before the wake lock count drops.
        Tuple tuple = locks.get(key);

        if (tuple != null) {
            synchronized (tuple) {
                // Decrement, if it's expired then we shall release.
                if (tuple.decrement() && tuple.isExpired()) {

                    // Wait wait not so fast! What if it eas already destroyed?
                    if (!tuple.isDestroyed()) {

                        // Be nice, and remove it
                        locks.remove(key);

                        // Lets check if there's a scheduler
                        if (scheduler != null) {
                            // Lets cancel that future task
                            // We might not have any schedules if the timeout is 0
                            if (tuple.expiration != 0) {
                                // It was.
                                scheduler.cancel(key);
                            }
                        }

                        // Now, we can actually kill it.
                        tuple.destroy(powerManager);

                        // destroy has just set finish, so this is the time in milliseconds the
                        // lock was held.
                        long duration = tuple.getDuration();

                        if (duration > MAX_ALLOWED_DURATION) {
                            LOGGER.warn(tuple + " alive for " + duration);
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void releaseExpiredLocks() {
        // Expired tuples are collected first, so locks isn't changed while its key set is
        // iterated. Each expired tuple is released once.
        Set<Tuple> expiredLocks = getExpiredLocks();
        for (Tuple expiredLock : expiredLocks) {
            release(expiredLock.key);
        }
    }

    @Override
    public boolean isHeld(String key) {
        PowerManager.WakeLock wakeLock = getWakeLock(powerManager);
        Tuple tuple = locks.get(key);

        // A key counts as held only while its tuple exists, its hit count is above zero, its
        // deadline hasn't passed and the shared wake lock is held.
        return tuple != null && !tuple.isExpired() && wakeLock.isHeld();
    }

    private Set<Tuple> getExpiredLocks() {
        Set<Tuple> result = new TreeSet<Tuple>(HashCodeComparator.getInstance());

        synchronized (locks) {
            for (String key : locks.keySet()) {
                Tuple tuple = locks.get(key);
                if (tuple.isExpired()) {
                    result.add(tuple);
                }
            }
        }

        return result;
    }

    private void scheduleWakelockTimeout(String key, int delayInMillis) {
        scheduler.schedule(key, FutureDateUtil.inFuture(delayInMillis, TimeUnit.MILLISECONDS));
    }

    /**
     * Lazily creates the single reference counted wake lock shared by all keys.
     *
     * @param powerManager the power manager used to create the wake lock
     * @return the shared wake lock
     */
    protected static PowerManager.WakeLock getWakeLock(PowerManager powerManager) {
        // Double-checked on a volatile field. The first power manager passed in creates the lock,
        // and later ones are ignored.
        if (WAKE_LOCK == null) {
            synchronized (LayeredWakeLockManager.class) {
                if (WAKE_LOCK == null) {
                    WAKE_LOCK = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
                    // Reference counted: every acquire needs its own release before the device may
                    // sleep, so each Tuple adds exactly one count.
                    WAKE_LOCK.setReferenceCounted(true);
                }
            }
        }

        return WAKE_LOCK;
    }

    /**
     * Per-key record of outstanding acquires, the absolute deadline in epoch milliseconds (0 for
     * none), and start and finish times. A nonzero finish marks it destroyed.
     */
    private static class Tuple {

        private String key;
        private int hitCount = 1;
        private long expiration;
        private long start;
        private long finish;
        private String tag;

        private Tuple(PowerManager powerManager, String key, int timeout) {
            this.key = key;
            // The tag is the name recorded in WakeLockDetector. That map is keyed by the shared
            // lock, so the newest tuple's tag replaces earlier ones.
            this.tag = UUID.randomUUID().toString();

            PowerManager.WakeLock wakeLock = getWakeLock(powerManager);

            WakeLockDetector.put(tag, wakeLock);

            //TODO: wakeLock could release in a moment when we call acquire.. though WakeLockDetector mapped it. There should somehow synhronized whole group of these actions (Tuple constructor)
            // If we arent held by the system, then tell the system that we exist!
            wakeLock.acquire();


            this.start = new Date().getTime();

            // A timeout of 0 means the lock never expires on its own.
            if (timeout == 0) {
                this.expiration = 0;
            } else {
                // For example, a timeout of 5000 expires the tuple five seconds after creation.
                this.expiration = System.currentTimeMillis() + timeout;
            }
        }

        public boolean isExpired() {
            // Expired once every acquire has been released or the deadline has passed.
            return (hitCount <= 0) ||
                    (expiration != 0 &&
                    expiration < System.currentTimeMillis());
        }

        /**
         * Decrement the hitcount, if we go below 0 someone has messed up.
         *
         * @return true if the lock is expired or was already fully released
         */
        public boolean decrement() {
            // We decrement until we get to 0/zero.
            if (hitCount <= 0) {
                // Then they are over releasing.
                return true;
            } else {
                // Ok we are good, but they might be over releasing.
                hitCount--;
                return isExpired();
            }
        }

        public synchronized void increment() {
            hitCount++;
        }

        public void destroy(PowerManager powerManager) {
            PowerManager.WakeLock wakeLock = getWakeLock(powerManager);

            this.finish = new Date().getTime();

            // But only if they are
            if (wakeLock.isHeld()) {
                // A reference-counted lock that is no longer held throws on release, so the
                // release is skipped then.
                wakeLock.release();
            }
        }

        @Override
        public String toString() {
            return String.format("[lock: %s, %d, %s]", key, getDuration(), hitCount);
        }

        private long getDuration() {
            return isExpired() ? finish - start : new Date().getTime() - start;
        }

        public boolean isDestroyed() {
            // finish is set only by destroy.
            return finish != 0;
        }


    }
}
