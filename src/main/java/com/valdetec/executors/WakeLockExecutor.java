package com.valdetec.executors;

import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.util.StringUtil;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a wake lock from submission until each task finishes, one key per submitted task.
 */
public class WakeLockExecutor extends ExecutorAdapterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakeLockExecutor.class);

    private final WakeLockManager wakeLockManager;
    private final String name;

    public WakeLockExecutor(WakeLockManager wakeLockManager) {
        this(wakeLockManager, null, "");
    }

    public WakeLockExecutor(WakeLockManager wakeLockManager, Executor executor, String name) {
        super(executor);
        this.wakeLockManager = wakeLockManager;
        this.name = name;
    }

    @Override
    public void execute(final Runnable runnable) {
        // A Runnable does not generally implement equals/hashcode, so a string key is used for the WakeLockManager.
        final String key = StringUtil.join(name, "-", toString(), runnable.toString());

        // Taken before handing off, so the lock also covers the time the task waits to run.
        wakeLockManager.acquire(key);

        // If the delegate rejects the task, the wrapper never runs, so the catch below must
        // release the key; the failure is then rethrown to the caller.
        try {
            super.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        // Only Exception is caught: an Error still releases the lock through
                        // finally, but then propagates.
                        LOGGER.error("Exception running : " + e);
                    } finally {
                        // Don't forget to always release the lock!
                        LOGGER.trace(String.format("Releasing wakelock (key: %s, runnable: %s)", key, runnable));
                        wakeLockManager.release(key);
                    }
                }
            });
        } catch (Throwable e) {
            // The task was not accepted, so release the lock here.
            wakeLockManager.release(key);
            throw e;
        }
    }
}
