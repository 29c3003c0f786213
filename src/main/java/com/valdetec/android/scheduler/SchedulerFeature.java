/*
 * Turns schedule requests published on the bus into Android alarms, and turns fired alarms back
 * into bus events. The create and cancel topics accept either a ScheduleRequest extra or a plain
 * uri string. The request is encoded into an intent for the given service class with a fixed
 * action, and the uri's hash becomes the PendingIntent request code, so create and cancel for one
 * uri address the same alarm. When that intent comes back on the received-intent topic, it is
 * decoded and its events are published.
 */
package com.valdetec.android.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdetec.android.util.IntentFactory;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.FutureDateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SchedulerFeature<T extends AndroidConfiguration> extends Feature<T> {

    /**
     * Action shared by every alarm intent; it also forms the topic on which fired intents arrive.
     */
    private static final String ACTION = "com.valdetec.android.SchedulerFeature.EXPIRED";

    /**
     * Set in onInit and null before then, so the callbacks depend on onInit having run first.
     */
    RestorableConverter<Intent, ScheduleRequest> converter;

    IntentFactory intentFactory;

    private final Class serviceClass;

    public SchedulerFeature(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    protected void onInit() {
        // Assumes the parent is an Application whose configuration is an AndroidConfiguration.
        AndroidConfiguration parentConfig = (AndroidConfiguration) ((Application) parent).configuration;
        Context context = parentConfig.context;
        converter = new ScheduleRequestIntentConverter(new IntentFactory(context, serviceClass, ACTION));
        intentFactory = new IntentFactory(parentConfig.context, serviceClass, ACTION);

        subscribe("/scheduler/schedule/create", doScheduleRequest);
        subscribe("/scheduler/schedule/cancel", cancelRequest);
        subscribe("/intent/received/" + ACTION, onScheduleExpired);
    }

    private Callback onScheduleExpired = new Callback() {

        public void notify(String uri, EventData data) throws Exception {
            Intent intent = EventDataUtil.getExtra(Intent.class, data);
            ScheduleRequest request = converter.convert(intent);
            onScheduleExpired(request);
        }
    };

    private Callback cancelRequest = new Callback() {
        @SuppressWarnings({"unchecked"})
        @Override
        public void notify(String uri, EventData data) throws Exception {
            Context context = ((AndroidConfiguration) ((Application) parent).configuration).getContext();

            AlarmManager alarmManager = AndroidUtil.getAlarmManager(context);

            ScheduleRequest scheduleRequest = EventDataUtil.getExtra(ScheduleRequest.class, data);
            // A bare string is treated as the uri and wrapped in a default request, so both input
            // forms reach the same uri-derived request code.
            if (scheduleRequest == null)
                scheduleRequest = new ScheduleRequest(EventDataUtil.getString(data));

            int requestCode = getRequestCode(scheduleRequest);

            Intent intent = converter.restore(scheduleRequest);

            PendingIntent pi = AndroidUtil.getPendingIntent(context, intent, requestCode);

            alarmManager.cancel(pi);
        }
    };

    /**
     * Publishes two events per expiry: first the whole request on /schedule/expired/ plus the uri,
     * then just the payload on the uri itself. For example, uri /sync yields
     * /schedule/expired//sync and then /sync.
     */
    private void onScheduleExpired(ScheduleRequest scheduleRequest) {
        ((Application) parent).publish("/schedule/expired/" + scheduleRequest.getUri(), scheduleRequest);
        ((Application) parent).publish(scheduleRequest.getUri(), scheduleRequest.getPayload());
    }

    private Callback doScheduleRequest = new Callback() {
        public void notify(String uri, EventData data) throws Exception {
            ScheduleRequest scheduleRequest = EventDataUtil.getExtra(ScheduleRequest.class, data);
            if (scheduleRequest == null)
                scheduleRequest = new ScheduleRequest(EventDataUtil.getString(data));

            doScheduleRequest(scheduleRequest);
        }
    };

    private void doScheduleRequest(ScheduleRequest scheduleRequest) throws Exception {
        Context context = ((AndroidConfiguration) ((Application) parent).configuration).getContext();
        Intent intent = converter.restore(scheduleRequest);
        int requestCode = getRequestCode(scheduleRequest);

        // Recurring requests use the interval as the repeat period. One-shot requests turn it into
        // an absolute date that many milliseconds from now, so an interval of 15000 fires about 15
        // seconds later.
        if (scheduleRequest.isRecurring()) {
            long intervalInMillis = scheduleRequest.getInterval();
            AndroidUtil.scheduleRecurring(context, intent, null, intervalInMillis, requestCode);
        } else {
            Date exitDate = FutureDateUtil.inFuture(scheduleRequest.getInterval(), TimeUnit.MILLISECONDS);
            AndroidUtil.schedule(context, intent, exitDate, requestCode);
        }
    }

    /**
     * Request codes come from String.hashCode, so a given uri always maps to the same code; two
     * uris with equal hashes would share one code.
     */
    private int getRequestCode(ScheduleRequest scheduleRequest) {
        return scheduleRequest.getUri().hashCode();
    }

}
