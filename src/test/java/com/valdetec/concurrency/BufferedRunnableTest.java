package com.valdetec.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * BufferedRunnable on its own HashedWheelTimer: each run() cancels the pending timeout, so a burst
 * of calls runs the task once, a delay after the last call.
 */
public class BufferedRunnableTest {

    @Test
    public void burstRunsOnceAfterDelay() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch ran = new CountDownLatch(1);
        BufferedRunnable buffered = new BufferedRunnable(new Runnable() {
            public void run() {
                runs.incrementAndGet();
                ran.countDown();
            }
        }, 300);

        long start = System.currentTimeMillis();
        buffered.run();
        Thread.sleep(100);
        buffered.run();
        buffered.run();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 390);

        // The two cancelled timeouts stay silent.
        Thread.sleep(1000);
        assertEquals(1, runs.get());

        // A later call starts a fresh run.
        buffered.run();
        Thread.sleep(1000);
        assertEquals(2, runs.get());
    }
}
