package com.valdetec.important;

import com.valdetec.events.Observer;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shares a scheduler under a scope: ids go to the inner scheduler as scope + id, and observers
 * only hear of ids in this scope, with the scope stripped again.
 */
public class ScopedScheduler implements Scheduler {

    private final Scheduler scheduler;
    private final String scope;
    private final Map<Observer<String>, Observer<String>> wrappers = new ConcurrentHashMap<Observer<String>, Observer<String>>();

    public ScopedScheduler(Scheduler scheduler, String scope) {
        this.scheduler = scheduler;
        this.scope = scope;
    }

    @Override
    public void schedule(String requestId, Date exitDate) {
        scheduler.schedule(scope + requestId, exitDate);
    }

    @Override
    public void scheduleRecurring(String requestId, long interval, TimeUnit units) {
        scheduler.scheduleRecurring(scope + requestId, interval, units);
    }

    @Override
    public void cancel(String requestId) {
        scheduler.cancel(scope + requestId);
    }

    @Override
    public void onScheduleComplete(final Observer<String> observer) {
        Observer<String> wrapper = new Observer<String>() {
            @Override
            public void notify(Object sender, String requestId) {
                if (requestId != null && requestId.startsWith(scope)) {
                    observer.notify(sender, requestId.substring(scope.length()));
                }
            }
        };
        wrappers.put(observer, wrapper);
        scheduler.onScheduleComplete(wrapper);
    }

    @Override
    public void removeOnScheduleComplete(Observer<String> observer) {
        Observer<String> wrapper = wrappers.remove(observer);
        if (wrapper != null) {
            scheduler.removeOnScheduleComplete(wrapper);
        }
    }
}
