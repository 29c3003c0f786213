package com.valdetec.important.schedulers;

import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-process Scheduler on one timer thread. Unlike AlarmManagerScheduler it does not wake the
 * device, and its schedules end with the process.
 */
public class TimerScheduler implements Scheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimerScheduler.class);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ObservableHelper<String> observableHelper = new ObservableHelper<String>();
    private final Map<String, Fire> pending = new HashMap<String, Fire>();

    @Override
    public synchronized void schedule(String requestId, Date exitDate) {
        Fire fire = new Fire(requestId, true);
        fire.future = executor.schedule(fire, exitDate.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        replace(requestId, fire);
    }

    @Override
    public synchronized void scheduleRecurring(String requestId, long interval, TimeUnit units) {
        Fire fire = new Fire(requestId, false);
        fire.future = executor.scheduleAtFixedRate(fire, interval, interval, units);
        replace(requestId, fire);
    }

    @Override
    public synchronized void cancel(String requestId) {
        replace(requestId, null);
    }

    private void replace(String requestId, Fire fire) {
        Fire old = fire == null ? pending.remove(requestId) : pending.put(requestId, fire);
        if (old != null) {
            old.future.cancel(false);
        }
    }

    @Override
    public void onScheduleComplete(Observer<String> observer) {
        observableHelper.addObserver(observer);
    }

    @Override
    public void removeOnScheduleComplete(Observer<String> observer) {
        observableHelper.removeObserver(observer);
    }

    private class Fire implements Runnable {

        private final String requestId;
        private final boolean once;
        private ScheduledFuture<?> future;

        Fire(String requestId, boolean once) {
            this.requestId = requestId;
            this.once = once;
        }

        @Override
        public void run() {
            // A cancelled or replaced schedule that was already due stays silent.
            synchronized (TimerScheduler.this) {
                if (pending.get(requestId) != this) {
                    return;
                }
                if (once) {
                    pending.remove(requestId);
                }
            }
            // A throw would end a recurring schedule for good, so it is only logged.
            try {
                observableHelper.notifyObservers(TimerScheduler.this, requestId);
            } catch (RuntimeException e) {
                LOGGER.error("Exception notifying " + requestId, e);
            }
        }
    }
}
