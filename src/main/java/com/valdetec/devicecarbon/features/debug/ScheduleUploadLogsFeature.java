package com.valdetec.devicecarbon.features.debug;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.events.Observer;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.important.Scheduler;
import com.valdetec.util.StringUtil;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Schedules logs upload task.
 */
public class ScheduleUploadLogsFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    public static final String REQUEST_ID = "scheduled-log-upload";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long INTERVAL = 1000 * 60 * 60 * 24;

    @Inject
    Scheduler scheduler;

    private Observer<String> onScheduleComplete = new Observer<String>() {
        @Override
        public void notify(Object sender, String item) {
            // Only completions of this feature's own request id trigger an upload. Other scheduled
            // ids are ignored.
            if (!StringUtil.isNullOrEmpty(item) && StringUtil.equals(item, REQUEST_ID)) {
                ScheduleUploadLogsFeature.this.publish("/carbon/logs/upload");
            }
        }
    };

    @Override
    protected void onInit() {
        subscribe("/app/started", this);

        scheduler.onScheduleComplete(onScheduleComplete);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        // Cancelling first means a repeated "/app/started" replaces the recurring schedule instead
        // of adding a second one under the same id.
        scheduler.cancel(REQUEST_ID);

        scheduler.scheduleRecurring(REQUEST_ID, INTERVAL, TimeUnit.MILLISECONDS);
    }

}
