/*
 * Coalesces bursts of signal calls. The first signal queues one run of the task on the executor,
 * delayed to about timeout milliseconds after that signal, and every signal arriving before the
 * task finishes is dropped. The running flag, guarded by lock, is shared between callers and the
 * executor thread.
 */
package com.valdetec.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debouncer {

    private static final Logger logger = LoggerFactory.getLogger(Debouncer.class);
    private boolean running;

    private final Object lock = new Object();
    private final long timeout;
    private final Runnable run;
    private final Executor executor;

    public Debouncer(Runnable run, long timeout) {
        this.timeout = timeout;
        this.run = run;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public Debouncer(Runnable run, long timeout, Executor executor) {
        this.timeout = timeout;
        this.run = run;
        this.executor = executor;
    }

    public void signal() {
        synchronized (lock) {
            if (this.running) {
                return;
            }

            final long startedTime = System.currentTimeMillis();

            this.running = true;

            this.executor.execute(new Runnable() {
                @Override
                public void run() {

                    // The delay is measured from the signal, not from when the executor starts the
                    // task. For example, timeout 500 with 120 ms of queueing sleeps 380 ms, and
                    // queueing longer than 500 ms gives no sleep.
                    long sleep = timeout - (System.currentTimeMillis() - startedTime);

                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, so the task runs early.
                            logger.error("ERROR:", e);
                        }
                    }

                    try {
                        run.run();
                    } finally {
                        synchronized (lock) {
                            // Cleared only after the task returns or throws, so signals during the
                            // run are ignored too.
                            running = false;
                        }
                    }
                }
            });

        }
    }

}
