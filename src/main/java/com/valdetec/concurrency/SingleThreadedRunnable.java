package com.valdetec.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prevent concurrenc execution of a runnable.
 *
 * So if you have a runnable that could be down 1 millisecond or 5 minutes, but you need it to only run once.
 * Possibly to protect an internal statefule system, you can wrap it here to give you a chokepoint.
 *
 */
public final class SingleThreadedRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SingleThreadedRunnable.class);

    /**
     * Guarded by this object's monitor.
     */
    private boolean running;
    private final Executor executor = Executors.newCachedThreadPool();
    private final Runnable runnable;

    public SingleThreadedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * This is a "controlled" blocking call on the calling thread.
     */
    @Override
    public void run() {
        run(true);
    }

    private void run(boolean blocking) {
        synchronized (this) {
            // Only one execution at a time. A call arriving while one runs starts nothing more; it
            // just waits or returns.
            if (!running) {
                // Ok you are ready
                running = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions are logged. The finally block clears running even when an
                            // Error escapes.
                            runnable.run();
                        } catch (Exception e) {
                            logger.error("ERROR:", e);
                        } finally {

                            // Release the lock, whether or not they call this.
                            synchronized (SingleThreadedRunnable.this) {
                                // Ok!
                                running = false;
                                SingleThreadedRunnable.this.notifyAll();
                            }
                        }
                    }
                });
            }

            // wait(100) gives up the monitor, so the worker's finally block can take it. The flag
            // is re-checked at least every 100 ms until the execution ends.
            while (blocking && running) {
                // We are running, and we need to block.
                try {
                    // try for a set amount of time, then return
                    wait(100);
                } catch (InterruptedException e) {
                    logger.error("ERROR:", e);
                }
            }
        }
    }

    /**
     * Actually kick off the runnable.
     * But only if it has not yet started.
     */
    public void signal() {
        // Starts an execution if idle and returns at once.
        run(false);
    }
}
