/*
 * Relays scheduler expiry events to the injected scheduler. On init it subscribes itself to the
 * expired topic. Each event's payload is read as a request id string and handed to the scheduler's
 * expiration notice.
 */
package com.valdetec.android.scheduler;

import com.valdetec.concurrency.AlarmManagerScheduler;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.important.Scheduler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleExpiredFeature<T extends Configuration> extends Feature<T> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleExpiredFeature.class);

    @Inject
    Scheduler scheduler;

    @Override
    protected void onInit() {
        subscribe("/scheduler/expired", this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        // The event carries the request id as a plain string, which is passed on unchanged after a
        // trace log. The scheduler is cast to AlarmManagerScheduler, so any other Scheduler
        // implementation fails here with ClassCastException.
        String requestId = EventDataUtil.getString(eventData);

        LOGGER.trace(String.format("Schedule expired for requestId: [%s]. Notifying the scheduler: [%s]", requestId, scheduler));

        ((AlarmManagerScheduler)scheduler).notifyExpiration(requestId);
    }
}
