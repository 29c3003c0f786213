package com.valdetec.devicecarbon.features;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the signal server when the application starts or the account is authenticated, if DeviceCarbon is on.
 */
public class StartSignalServiceOnStartFeature extends Feature<DeviceCarbonConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartSignalServiceOnStartFeature.class);

    @Override
    protected void onInit() {
        // Both events trigger a connect, so one is requested again after each authentication.
        subscribe("/app/started", connectToSignalServer);
        subscribe("/account/authenticated", connectToSignalServer);
    }

    private Callback connectToSignalServer = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // When the account is off, no connect is published.
            if (((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().isOn()) {
                publish("/signals/connect");
            } else {
                LOGGER.warn("DeviceCarbon was off, so not starting Signal Server");
            }
        }
    };
}
