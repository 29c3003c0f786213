package com.valdetec.important;

import com.valdetec.events.Observer;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;
import com.valdetec.util.FutureDateUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Timer on a Scheduler: each timeout is a schedule under a fresh id in the "timer|" scope, and
 * its task runs on whatever thread the scheduler notifies from.
 */
public class ValdetecSchedulerTimer implements Timer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValdetecSchedulerTimer.class);

    private final Scheduler scheduler;
    private final Map<String, SchedulerTimeout> timeouts = new ConcurrentHashMap<String, SchedulerTimeout>();

    public ValdetecSchedulerTimer(Scheduler scheduler) {
        this.scheduler = new ScopedScheduler(scheduler, "timer|");
        this.scheduler.onScheduleComplete(new Observer<String>() {
            @Override
            public void notify(Object sender, String id) {
                SchedulerTimeout timeout = timeouts.remove(id);
                if (timeout == null || timeout.cancelled) {
                    return;
                }
                try {
                    timeout.task.run(timeout);
                } catch (Exception e) {
                    LOGGER.error("Exception running " + timeout.task, e);
                }
            }
        });
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        SchedulerTimeout timeout = new SchedulerTimeout(UUID.randomUUID().toString(), task);
        timeouts.put(timeout.id, timeout);
        scheduler.schedule(timeout.id, FutureDateUtil.inFuture(delay, unit));
        return timeout;
    }

    private class SchedulerTimeout implements Timeout {

        private final String id;
        private final TimerTask task;
        private volatile boolean cancelled;

        SchedulerTimeout(String id, TimerTask task) {
            this.id = id;
            this.task = task;
        }

        @Override
        public void cancel() {
            cancelled = true;
            timeouts.remove(id);
            scheduler.cancel(id);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
