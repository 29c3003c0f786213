/*
 * Keeps the server's carbon enable flag in step with the account session and the app version by
 * queueing "enable" reliable-delivery requests. At app start it queues an enable only when a
 * session key exists and the version stored under "VERSION" differs from the current one. On
 * authentication it stores the version and always queues an enable. On unauthentication it queues
 * a disable. The stored version stops the start check from enabling again for a version already
 * handled.
 */
package com.valdetec.devicecarbon.features.enable;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;
import com.valdetec.util.VersionUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonEnableFeature extends Feature<DeviceCarbonConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonEnableFeature.class);

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    private Callback checkForUpdate = new Callback() {
        @Override
        public void notify(String eventName, EventData eventData) throws Exception {
            if (StringUtil.isNullOrEmpty(parent.configuration.getAccount().getSessionKey())) {
                LOGGER.debug("No session key, not calling carbon/enable");
                return;
            }

            String oldVersion = settings.get("VERSION");
            String newVersion = String.valueOf(VersionUtil.getApplicationVersionNumber(parent.configuration.context));
            // For example, stored "41" and current 42 compare "41" with "42", so "42" is saved and
            // "true" is queued.
            if (!StringUtil.equals(oldVersion, newVersion)) {
                LOGGER.debug("io::webcall: /carbon/enable true (app version changed from " + oldVersion + " to " + newVersion + ")");
                // The version is saved before enqueueing, so the next start does not enqueue again
                // even while delivery is still pending.
                settings.put("VERSION", newVersion);
                publish("/delivery/enqueue", new ReliableDeliveryRequest(CarbonEnableReliableDeliverySenderFeature.DELIVERY_KEY, "true", 1));
            }
        }
    };

    private Callback doCarbonEnable = new Callback() {
        @Override
        public void notify(String eventName, EventData eventData) throws Exception {
            LOGGER.debug("io::webcall: /carbon/enable true (new session)");
            // Recording the version here keeps the next "/app/started" check from queueing a
            // second enable for the same version.
            settings.put("VERSION", String.valueOf(VersionUtil.getApplicationVersionNumber(parent.configuration.context)));
            publish("/delivery/enqueue", new ReliableDeliveryRequest(CarbonEnableReliableDeliverySenderFeature.DELIVERY_KEY, "true", 1));
        }
    };

    private Callback doCarbonDisable = new Callback() {
        @Override
        public void notify(String eventName, EventData eventData) throws Exception {
            LOGGER.error("io::webcall: /carbon/enable FALSE");
            publish("/delivery/enqueue", new ReliableDeliveryRequest(CarbonEnableReliableDeliverySenderFeature.DELIVERY_KEY, "false", 1));
        }
    };


    @Override
    protected void onInit() {
        subscribe("/app/started", checkForUpdate);
        subscribe("/account/authenticated", doCarbonEnable);
        subscribe("/account/unauthenticated", doCarbonDisable);
    }
}
