/*
 * Configures a base intent component with three things: the topic for received SCHEDULE_EXPIRED
 * intents, the shared scheduler intent converter, and the /scheduler/expired topic that
 * ScheduleExpiredFeature subscribes to.
 */
package com.valdetec.android.scheduler;

import com.valdetec.framework.IntentComponent;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.important.SchedulerIntentConverter;

public class ScheduleExpiredIntentComponent<T extends Plugin<?> & Broker> extends IntentComponent<T, String> {

    public ScheduleExpiredIntentComponent() {
        super("/intent/received/com.valdetec.SCHEDULE_EXPIRED", SchedulerIntentConverter.getInstance(), "/scheduler/expired");
    }
}
