package com.valdetec.api.signals;

import com.valdetec.events.Observer;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Makes queues that hold incoming items until the line has been silent for SILENCE_MILLIS, then
 * hand them on in arrival order.
 */
public class SilenceOnTheLineBufferedOrderedQueueFactory {

    private static final long SILENCE_MILLIS = 250;

    private final Timer timer;

    public SilenceOnTheLineBufferedOrderedQueueFactory(Timer timer) {
        this.timer = timer;
    }

    public <T> BufferedOrderedQueue<T> create(Observer<T> consumer) {
        return new BufferedOrderedQueue<T>(consumer);
    }

    public class BufferedOrderedQueue<T> implements TimerTask {

        private final Observer<T> consumer;
        private final List<T> items = new ArrayList<T>();
        private Timeout timeout;

        BufferedOrderedQueue(Observer<T> consumer) {
            this.consumer = consumer;
        }

        /**
         * Each new item restarts the silence wait.
         */
        public synchronized void add(T item) {
            items.add(item);

            if (timeout != null) {
                timeout.cancel();
            }

            timeout = timer.newTimeout(this, SILENCE_MILLIS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run(Timeout timeout) {
            List<T> released;

            synchronized (this) {
                if (timeout != this.timeout) {
                    return;
                }

                released = new ArrayList<T>(items);
                items.clear();
                this.timeout = null;
            }

            for (T item : released) {
                consumer.notify(this, item);
            }
        }
    }
}
