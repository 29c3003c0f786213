package com.valdetec.concurrency;

import com.valdetec.lifecycle.DestroyableBase;
import com.valdetec.timers.HashedWheelTimer;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class that buffers the run() calls so that they automatically
 * run only after a delay. This makes it so we can avoid running this notification something 10x if someone
 * calls .run() 10x.
 *
 */
public class BufferedRunnable extends DestroyableBase implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BufferedRunnable.class);

    private Runnable runnable;
    private Timer timer;

    private HashedWheelTimer ownedTimer;

    private long delay = 2000L;

    private Timeout timeout;

    /**
     * Leaves runnable and timer null, and delay at 2000 ms.
     */
    public BufferedRunnable() {
    }

    /**
     * If you pass this a timer, then it will use that timer to run your runnable. Otherwise, it will run on its
     * own thread and use performance that way.
     *
     * @param timer
     * @param runnable
     * @param delay
     */
    public BufferedRunnable(Timer timer, Runnable runnable, long delay) {
        this();

        this.runnable = runnable;
        // With no timer, a private HashedWheelTimer ticks every delay/2 ms, but never finer than
        // 100 ms. Example: delay 2000 gives 1000 ms ticks, and delay 150 gives 100 ms ticks.
        this.delay = delay;

        // If you need to make sure this doesn't block up other threads, send it a Timer.
        this.timer = timer != null ? timer : new HashedWheelTimer(
                (long) Math.max(delay / 2.0, 100L), // Use a pretty efficient 100ms precision, no more.
                TimeUnit.MILLISECONDS);
        this.ownedTimer = timer != null ? null : (HashedWheelTimer) this.timer;
    }

    /**
     * Use this if you haven't properly yet refactored your code to use a global HashedWheelTimer. This will use
     * its own {@link Timer}
     *
     * @param runnable
     * @param delay
     */
    public BufferedRunnable(Runnable runnable, int delay) {
        this(null, runnable, delay);
    }

    /**
     * Each call cancels the pending timeout and starts a new one, so the runnable fires once,
     * delay ms after the last call. Example: calls at 0, 500 and 1200 ms with delay 2000 give a
     * single run at about 3200 ms.
     */
    @Override
    public synchronized void run() {
        // Cancel the pending one.
        if (this.timeout != null) {
            timeout.cancel();
        }

        // Set a new one.
        this.timeout = this.timer.newTimeout(timerTask, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs at once on the caller's thread, bypassing the delay, and prints exceptions instead of
     * rethrowing them.
     */
    public void execute() {
        try {
            this.runnable.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Affects only timeouts scheduled after the change.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    protected void onDestroy() {
        if (ownedTimer != null) {
            ownedTimer.stop();
        }
    }

    /**
     * The checks take the same lock as run(), so a timeout that was cancelled or replaced after it
     * fired is ignored. Only the current timeout clears the field and proceeds.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run(Timeout timeout) throws Exception {
            synchronized (BufferedRunnable.this) {
                // We are officially fired!
                if (timeout == null) {
                    return;
                }

                // Don't run our cancelled listeners
                if (timeout.isCancelled()) {
                    return;
                }

                // If this not the same object? Then we've been expired / fired / orphaned / released
                if (BufferedRunnable.this.timeout != timeout) {
                    return;
                }

                // If there's nothing to run, then we can also be considered dead.
                if (BufferedRunnable.this.runnable == null) {
                    return;
                }

                // Otherwise you're good. Invoke this guy!
                BufferedRunnable.this.timeout = null;
            }

            // Runs outside the lock, so run() calls made meanwhile schedule a fresh timeout
            // instead of blocking.
            LOGGER.debug("Running " + runnable);
            runnable.run();
        }

        @Override
        public String toString() {
            return runnable.getClass().getSimpleName();
        }
    };
}
