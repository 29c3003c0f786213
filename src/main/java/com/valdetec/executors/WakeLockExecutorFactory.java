/*
 * Supplies executor services whose tasks each hold a wake lock from the shared manager, wrapped in
 * a DebuggingExecutor.
 */
package com.valdetec.executors;

import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.util.Factory;

import java.util.concurrent.ExecutorService;

public class WakeLockExecutorFactory implements Factory<ExecutorService> {

    private final WakeLockManager wakeLockManager;

    public WakeLockExecutorFactory(WakeLockManager wakeLockManager) {
        this.wakeLockManager = wakeLockManager;
    }

    @Override
    public ExecutorService create() {
        // The delegate is left null, and every executor is named DebuggingExecutor, so wake lock
        // keys differ only by executor and runnable strings.
        return new DebuggingExecutor(new WakeLockExecutor(wakeLockManager, null, "DebuggingExecutor"));
    }
}
