package com.valdetec.devicecarbon.features;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.KeyValueStore;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the service received on /app/started into or out of the foreground. This follows the
 * FOREGROUND_SERVICE_ENABLED setting or a /carbon/service/foreground toggle.
 */
public class StartForegroundServiceFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartForegroundServiceFeature.class);

    private final static int ANDROID_4_3 = 18;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    private final static int serviceID = 313;

    private Service service;

    @Override
    protected void onInit() {
        subscribe("/app/started", this);
        subscribe("/carbon/service/foreground", toggleForegroundService);
    }

    private Callback toggleForegroundService = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            boolean enabled = EventDataUtil.getBoolean(eventData, 0);
            settings.put("FOREGROUND_SERVICE_ENABLED", String.valueOf(enabled));
            setForeground(enabled);
        }
    };

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        // The service arrives as the event's extra; toggles received before this only log a
        // warning.
        service = EventDataUtil.getExtra(Service.class, eventData);

        setForeground(isEnabled());
    }

    private void setForeground(boolean enabled) {
        if (service == null) {
            LOGGER.warn("Could not call startForeground on service - service is null!");
        } else if (enabled) {
            LOGGER.debug("Starting foreground service: " + service);

            // startForeground
            Notification note = new Notification(0, null, System.currentTimeMillis());
            // FLAG_NO_CLEAR stops the user from dismissing the notification while the service is
            // in the foreground.
            note.flags |= Notification.FLAG_NO_CLEAR;

            // serviceID is the notification id, which must not be 0 for startForeground.
            service.startForeground(serviceID, note);
        } else {
            LOGGER.debug("Stopping foreground service: " + service);
            // Passing true also removes the notification posted by startForeground.
            service.stopForeground(true);
        }
    }

    private boolean isEnabled() {

        String enabled = settings.get("FOREGROUND_SERVICE_ENABLED");
        boolean result;

        // First run only: the default depends on the platform version and is written back, so
        // later calls read the stored value.
        if(enabled == null){
            if(android.os.Build.VERSION.SDK_INT >= ANDROID_4_3){
                LOGGER.debug("Android 4.3+; initially defaulting foreground service to off.");
                // off by default for 4.3
                settings.put("FOREGROUND_SERVICE_ENABLED", Boolean.FALSE.toString());
                result = false;
            } else {
                LOGGER.debug("Android 4.2 or below; initially defaulting foreground service to on.");
                // on by default prior
                settings.put("FOREGROUND_SERVICE_ENABLED", Boolean.TRUE.toString());
                result = true;
            }
        } else {
            // Any stored text other than "true", ignoring case, reads as off.
            result = Boolean.valueOf(enabled);
        }

        return result;
    }
}
