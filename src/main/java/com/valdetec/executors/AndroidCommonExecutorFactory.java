/*
 * Builds executor services that hold a wake lock for each task, by wrapping a named executor from
 * ExecutorFactory in a WakeLockExecutor. The wake lock manager may be null at construction and set
 * later, and create reads it on each call.
 */
package com.valdetec.executors;

import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.concurrent.ExecutorFactory;

import java.util.concurrent.ExecutorService;

public class AndroidCommonExecutorFactory implements CommonExecutorFactory {

    private WakeLockManager wakeLockManager;

    public AndroidCommonExecutorFactory() {
        this(null);
    }

    public AndroidCommonExecutorFactory(WakeLockManager wakeLockManager) {
        this.wakeLockManager = wakeLockManager;
    }

    @Override
    public ExecutorService create(CommonExecutorTypes type, String specialKey) {

        // BOSS, WORKER and EVENTS build the same wrapper, and each executor is named type plus
        // key, e.g. BOSS-uploads.
        switch (type) {
            case BOSS:
                return new WakeLockExecutor(wakeLockManager, ExecutorFactory.newInstance(type + "-" + specialKey), specialKey);
            case WORKER:
            case EVENTS:
                return new WakeLockExecutor(wakeLockManager, ExecutorFactory.newInstance(type + "-" + specialKey), specialKey);
        }

        // Reached only by a type not handled above, and a null type fails at the switch with
        // NullPointerException.
        throw new RuntimeException("Not sure what type this is!");
    }

    public WakeLockManager getWakeLockManager() {
        return wakeLockManager;
    }

    public void setWakeLockManager(WakeLockManager wakeLockManager) {
        this.wakeLockManager = wakeLockManager;
    }

    @Override
    public ExecutorService create() {
        // Uses this factory's toString as the key for a default BOSS executor.
        return create(CommonExecutorTypes.BOSS, String.valueOf(this));
    }

}
