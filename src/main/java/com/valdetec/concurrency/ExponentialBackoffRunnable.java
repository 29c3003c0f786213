/*
 * Schedules the wrapped task once per run() call on a lazily created single-thread executor,
 * waiting longer each time. calculateBackoff raises the multiplier to the number of successful
 * schedulings so far. run() then advances that count, and reset() sets it back to zero to restart
 * the sequence.
 */
package com.valdetec.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ExponentialBackoffRunnable implements Runnable {

    public static final double DEFAULT_MULTIPLIER = 2;
    /**
     * Caps each delay at 600 seconds. With the default multiplier the delays are 1, 2, 4, … 512
     * seconds, and the eleventh, 1024, is cut to 600.
     */
    public static final long DEFAULT_MAX_BACKOFF_SECONDS = 10 * 60l; // 10 mins is the most we'll go.
    private ScheduledExecutorService exec;
    private ScheduledFuture<?> future;
    private Runnable runnable;
    private long numExecutions = 0;
    private double multiplier;
    private long maxBackoffSeconds;

    public ExponentialBackoffRunnable() {
        exec = null;
        multiplier = DEFAULT_MULTIPLIER;
        maxBackoffSeconds = DEFAULT_MAX_BACKOFF_SECONDS;
    }

    public ExponentialBackoffRunnable(Runnable runnable) {
        this();
        this.runnable = runnable;
    }

    @Override
    public synchronized void run() {
        if (exec == null) {
            // Daemon threads keep a pending delayed run from holding the JVM open on exit.
            exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        if (runnable != null) {
            try {
                // Each call schedules another run even if an earlier one is still pending. If
                // schedule throws, the count is not advanced, so the next call uses the same
                // delay.
                future = exec.schedule(runnable, this.calculateBackoff(), TimeUnit.SECONDS);
                numExecutions++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public synchronized void reset() {
        numExecutions = 0;
    }

    private long calculateBackoff() {
        // When numExecutions is 0, the power is 1 for any multiplier, so the first delay is one
        // second unless the cap is lower.
        long backoff = Math.round(Math.pow(multiplier, numExecutions));

        if (backoff > maxBackoffSeconds) backoff = maxBackoffSeconds;

        return backoff;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

}
