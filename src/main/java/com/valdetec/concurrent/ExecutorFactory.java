package com.valdetec.concurrent;

import com.valdetec.util.Factory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes single-thread executors, so the tasks given to one executor run in order.
 */
public class ExecutorFactory implements Factory<ExecutorService> {

    /**
     * The executor's thread carries the given name, e.g. "BOSS-abc".
     */
    public static ExecutorService newInstance(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, name);
            }
        });
    }

    @Override
    public ExecutorService create() {
        return Executors.newSingleThreadExecutor();
    }
}
