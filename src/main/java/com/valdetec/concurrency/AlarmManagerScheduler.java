/*
 * Implements Scheduler with Android alarms. Each call builds an intent for the given service class
 * with action SCHEDULE_EXPIRED and a requestId extra, then passes it to AndroidUtil with
 * requestId.hashCode() as the request code. Because schedule, scheduleRecurring and cancel derive
 * that code the same way, cancelling an id targets the alarm set for it. Expirations come back
 * through notifyExpiration, which forwards the requestId to observers registered with
 * onScheduleComplete.
 */
package com.valdetec.concurrency;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valdetec.android.util.IntentFactory;
import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.Factory;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We'll use the AlarmManager + PendingIntents to emulate a timed scheduler.
 *
 * This will raise the intents after {x} milliseconds of time.
 */
public class AlarmManagerScheduler implements Scheduler {

    public static final String SCHEDULE_EXPIRED = "com.valdetec.SCHEDULE_EXPIRED";

    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmManagerScheduler.class);

    private ObservableHelper<String> observableHelper = new ObservableHelper<String>();

    private Context context;

    private final Factory<Intent> intentFactory;

    public AlarmManagerScheduler(Context context, Class<? extends Service> clazz) {
        LOGGER.trace("Creating AlarmManagerScheduler");
        this.context = context;
        this.intentFactory = new IntentFactory(context, clazz, SCHEDULE_EXPIRED);
    }

    @Override
    public void scheduleRecurring(String requestId, long interval, TimeUnit units) {
        // If the intent factory throws, the failure is only logged and no alarm is set.
        int requestCode = requestId.hashCode();

        Intent intent;
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }
        intent.putExtra("requestId", requestId);

        // The first alarm fires one interval from now and then repeats every interval; for
        // example, interval 5 with SECONDS gives a first fire at now + 5000 ms and a 5000 ms
        // period.
        AndroidUtil.scheduleRecurring(context, intent, System.currentTimeMillis() + units.toMillis(interval), units.toMillis(interval), requestCode);
    }

    @Override
    public void schedule(String requestId, Date exitDate) {
        int requestCode = requestId.hashCode();

        Intent intent;
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }

        intent.putExtra("requestId", requestId);

        LOGGER.trace(String.format("Scheduling alarm in AlarmManagerScheduler: requestId: %s, requestHash: %s, exitDate: %s", requestId, requestCode, exitDate));

        // exitDate is passed through as an absolute time rather than as a delay.
        AndroidUtil.schedule(context, intent, exitDate, requestCode);
    }

    @Override
    public void cancel(String requestId) {
        int requestCode = requestId.hashCode();

        Intent intent = null;
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }

        intent.putExtra("requestId", requestId);

        LOGGER.trace(String.format("Cancelling scheduled alarm in AlarmManagerScheduler: requestId: %s, requestHash: %s", requestId, requestCode));
        // The intent is rebuilt the same way as when scheduling, with the same action, extra and
        // request code.
        AndroidUtil.cancelSchedule(context, intent, requestCode);
    }

    /**
     * Public entry point for whatever handles the expired intent; observers receive this scheduler
     * as sender and the requestId as value.
     */
    public void notifyExpiration(String requestId) {
        LOGGER.trace("notifyExpiration; requestId: " + requestId);
        observableHelper.notifyObservers(this, requestId);
    }

    @Override
    public void onScheduleComplete(Observer<String> observer) {
        LOGGER.trace("onScheduleComplete");
        observableHelper.addObserver(observer);
    }

    @Override
    public void removeOnScheduleComplete(Observer<String> observer) {
        LOGGER.trace("removeOnScheduleComplete");
        observableHelper.removeObserver(observer);
    }


    @Override
    public String toString() {
        return String.format("[AlarmManagerScheduler: %s", hashCode());
    }
}
