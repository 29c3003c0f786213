/*
 * Retries a task with growing delays in seconds, but keeps at most one scheduling pending and
 * discards its executor after each run. run() schedules a wrapper only when no earlier future
 * exists or it has finished. The wrapper runs the task and then, under this object's monitor,
 * shuts the executor down and clears it, so the next run() builds a fresh one. The delay is the
 * multiplier raised to the count of schedulings so far, capped at maxBackoffSeconds, and reset()
 * restarts that sequence.
 */
package com.valdetec.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This runnable class provides a truncated exponential backoff mechanism for
 * Runnables.  It is meant for use in
 * conjunction with tasks that must attempt to run until completed, but the
 * runs should run frequently at first and slowly decline in frequency.
 *
 * The backoff is in seconds
 *
 */
public class TruncatedExponentialBackoffRunnable implements Runnable {

    public static final double DEFAULT_MULTIPLIER = 2;
    public static final long DEFAULT_MAX_BACKOFF_SECONDS = 10 * 60l; // 10 mins is the most we'll go.
    private Runnable wrappedRunnable;
    private ScheduledExecutorService exec;
    private ScheduledFuture<?> future;
    private long numExecutions = 0;
    private Runnable runnable;
    private double multiplier;
    private long maxBackoffSeconds;

    /**
     * With this constructor, runnable stays null and the class has no setter for it, so run() only
     * creates the executor.
     */
    public TruncatedExponentialBackoffRunnable() {
        exec = null;
    }

    public TruncatedExponentialBackoffRunnable(Runnable runnable) {
        this(runnable, DEFAULT_MAX_BACKOFF_SECONDS);
    }

    public TruncatedExponentialBackoffRunnable(Runnable runnable, long maxBackoffSeconds) {
        this();
        this.runnable = runnable;
        this.multiplier = DEFAULT_MULTIPLIER;
        this.maxBackoffSeconds = maxBackoffSeconds;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public synchronized void run() {
        if (exec == null) {
            exec = Executors.newSingleThreadScheduledExecutor();
        }

        if (runnable != null) {
            // While a scheduled run is pending or still executing, further calls return without
            // scheduling or advancing the count.
            if((future == null) || future.isDone()) {
                if (wrappedRunnable == null) {
                    wrappedRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // An exception from the task is kept in the future rather than
                            // printed, and the finally block still clears the executor.
                            try {
                                runnable.run();
                            } finally {
                                synchronized (TruncatedExponentialBackoffRunnable.this) {
                                    exec.shutdown();
                                    exec = null;
                                }
                            }
                        }
                    };
                }

                try {
                    future = exec.schedule(wrappedRunnable, calculateBackoff(), TimeUnit.SECONDS);
                    numExecutions++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public synchronized void reset() {
        numExecutions = 0;
    }

    /**
     * Execute the runnable on the calling thread.
     */
    public void execute(){
        try {
            runnable.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private long calculateBackoff()
    {
        long backoff = Math.round(Math.pow(multiplier, numExecutions));

        // Example with maxBackoffSeconds 30: the delays are 1, 2, 4, 8 and 16, then 32 is cut to
        // 30, and every later delay stays at 30.
        if(backoff > maxBackoffSeconds) backoff = maxBackoffSeconds;

        return backoff;
    }
}
