package com.valdetec.important;

import com.valdetec.events.Observer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Schedules named requests. When one comes due, the observers get its requestId. Scheduling an
 * id again replaces the earlier schedule of that id.
 */
public interface Scheduler {

    void schedule(String requestId, Date exitDate);

    /**
     * The first completion comes one interval from now, then one every interval.
     */
    void scheduleRecurring(String requestId, long interval, TimeUnit units);

    void cancel(String requestId);

    void onScheduleComplete(Observer<String> observer);

    void removeOnScheduleComplete(Observer<String> observer);
}
