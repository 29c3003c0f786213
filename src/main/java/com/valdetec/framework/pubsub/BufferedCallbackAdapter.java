/*
 * Routes notifications through a BufferedRunnable that is built on the first notify on the given
 * timer, with a default delay of 1000. Exceptions from the wrapped callback are rethrown as
 * RuntimeException inside the runnable.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.concurrency.BufferedRunnable;
import com.valdetec.timers.Timer;

/**
 * Buffers notifications to a callback through a timer-driven BufferedRunnable.
 *
 */
public class BufferedCallbackAdapter implements Callback {

    private static final int BUFFER_DURATION = 1000;

    private BufferedRunnable bufferedRunnable;

    private final Callback callback;
    private final Timer timer;
    private final int bufferDuration;

    public BufferedCallbackAdapter(Timer timer, Callback callback) {
        this(timer, BUFFER_DURATION, callback);
    }

    /**
     * @param timer The timer used to handle this
     * @param bufferDuration The buffering delay
     * @param callback The callback
     */
    public BufferedCallbackAdapter(Timer timer, int bufferDuration, Callback callback) {
        this.callback = callback;
        this.timer = timer;
        this.bufferDuration = bufferDuration;
    }

    @Override
    public synchronized void notify(final String uri, final EventData eventData) throws Exception {

        // The runnable is created once and captures the uri and eventData of the first notify.
        // Later calls only run it again, so they carry that first event, not their own.
        if (bufferedRunnable == null) {
            // Lazy instantiation
            bufferedRunnable = new BufferedRunnable(timer, new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.notify(uri, eventData);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, bufferDuration);
        }

        bufferedRunnable.run();

    }

}
