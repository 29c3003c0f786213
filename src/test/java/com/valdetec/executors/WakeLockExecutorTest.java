package com.valdetec.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.concurrent.ExecutorFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WakeLockExecutorTest {

    /** Holds per key; every key must be back at 0 once the tasks are done. */
    private final Map<String, Integer> held = new ConcurrentHashMap<String, Integer>();

    private final WakeLockManager wakeLockManager = new WakeLockManager() {
        public void acquire(String key) { held.merge(key, 1, Integer::sum); }
        public void acquire(String key, int timeout) { acquire(key); }
        public void release(String key) { held.merge(key, -1, Integer::sum); }
        public void releaseExpiredLocks() { }
        public boolean isHeld(String key) { return held.getOrDefault(key, 0) > 0; }
    };

    private void runsAndReleases(ExecutorService executor) throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable task = new Runnable() {
            public void run() { runs.incrementAndGet(); }
        };
        executor.submit(task).get(5, TimeUnit.SECONDS);
        executor.execute(task);

        // Shutting down reaches the delegate, so termination means both tasks have finished.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(executor.isShutdown());

        assertEquals(2, runs.get());
        assertEquals(2, held.size());
        for (int count : held.values()) {
            assertEquals(0, count);
        }
    }

    @Test
    public void nullDelegateStillRunsTasks() throws Exception {
        // As DeviceCarbonUtilityModule and SignalsVerifyFeature build it.
        runsAndReleases(new WakeLockExecutor(wakeLockManager));
    }

    @Test
    public void brokerServiceChainRunsTasks() throws Exception {
        // As BrokerService.getExecutor builds it.
        runsAndReleases(new DebuggingExecutor(new WakeLockExecutor(wakeLockManager,
                ExecutorFactory.newInstance("BrokerServiceTest"), "BrokerServiceExecutor")));
    }
}
