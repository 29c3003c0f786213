package com.valdetec.devicecarbon.features.proxy;

import android.content.Intent;

import com.valdetec.android.SystemSmsSender;
import com.valdetec.app.Locale;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.connection.CarbonConnectionRequest;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.util.CarbonDescriptorIntentConverter;
import com.valdetec.util.CollectionUtil;

import java.util.Collection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles "/delivery/send/proxy_sms". An exception from process leaves the loop before succeed, so
 * the delivery request is not reported as succeeded.
 */
public class CarbonProxyReliableDeliverySenderFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonProxyReliableDeliverySenderFeature.class);
    private static final UriAgent DELIVERY_SEND = new UriAgent("/delivery/send/proxy_sms");

    private static final String SENT_ACTION = "com.valdetec.devicecarbon.PROXY_SMS_SENT";
    private static final String DELIVERED_ACTION = "com.valdetec.devicecarbon.PROXY_SMS_DELIVERED";
    @Inject
    private Locale locale; // used to format the destination number

    private static final RestorableConverter<Intent, CarbonDescriptor> CONVERTER = CarbonDescriptorIntentConverter.getInstance();

    @Override
    protected void onInit() {
        subscribe(DELIVERY_SEND, this);
    }

    @Override
    public void notify(String eventUrl, EventData eventData) throws Exception {

        // Let's create the intents based on the eventData
        CarbonConnectionRequest carbonConnectionRequest = new CarbonConnectionRequest(eventUrl, eventData);

        Collection<CarbonDescriptor> carbonDescriptors = carbonConnectionRequest.getCarbonDescriptors();

        if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            LOGGER.error("The carbonDescriptors list was empty!");
            return;
        }

        // A descriptor is reported DONE only after its send returned without throwing.
        for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {

            // 1. Send the proxy to the sim so it can be sms'ed out.
            process(carbonDescriptor);

            // 2. Inform valdetec that we have completed this request (by setting /carbon/transmit CarbonTag.DONE)
            sendProxyDoneToValdetec(carbonDescriptor);
        }

        EventDataUtil.succeed(parent, eventUrl, eventData, DELIVERY_SEND, carbonConnectionRequest.getRequest());
    }

    private void process(CarbonDescriptor carbonDescriptor) throws Exception {

        // delivery callback
        Intent deliveredIntent = CONVERTER.restore(carbonDescriptor);
        // Two intents are restored separately so each can carry its own action, telling sent and
        // delivered callbacks apart.
        deliveredIntent.setAction(CarbonProxyReliableDeliverySenderFeature.DELIVERED_ACTION);

        // sent callback
        Intent sentIntent = CONVERTER.restore(carbonDescriptor);
        sentIntent.setAction(CarbonProxyReliableDeliverySenderFeature.SENT_ACTION);

        String phoneNumber = carbonDescriptor.getDestinationHandset();

        try {
            // If formatting throws, the unformatted destination number is used.
            phoneNumber = locale.getRegionCodeFormatter().format(phoneNumber);
        } catch (Exception e) {
            LOGGER.error("Tried and failed to format number", e);
        }

        LOGGER.debug("Sending proxy message with " + carbonDescriptor.getBody().getBytes().length + " bytes.");

        try {
            SystemSmsSender.sendMessage(
                    ((DeviceCarbonConfiguration) ((Application) parent).configuration).context,
                    deliveredIntent,
                    sentIntent,
                    phoneNumber,
                    carbonDescriptor.getBody());
        } catch (Exception e) {
            // Let's try again with a safer send.
            LOGGER.error("Exception sending message! Trying again with sanitized body.");
            // Retry: each char that encodes to more than one byte in the default charset becomes
            // '_'. For example, "café" is sent as "caf_". If this second send throws, the
            // exception propagates.
            StringBuilder sb = new StringBuilder();
            for(char c : carbonDescriptor.getBody().toCharArray()) {
                Character chari = c;
                if (chari.toString().getBytes().length > 1) {
                    // multi-byte chars are replaced with '_'
                    LOGGER.warn("Multi-byte char: " + chari);
                    c = '_';
                }
                sb.append(c);
            }

            LOGGER.warn("Sending sanitized body: " + sb.toString());
            SystemSmsSender.sendMessage(
                    ((DeviceCarbonConfiguration) ((Application) parent).configuration).context,
                    deliveredIntent,
                    sentIntent,
                    phoneNumber,
                    sb.toString());
        }
    }

    private void sendProxyDoneToValdetec(CarbonDescriptor carbonDescriptor) {
        // Attaches the account session key before DONE is transmitted.
        carbonDescriptor.setSubscriberSession(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey());

        if (!carbonDescriptor.getCarbonTags().contains(CarbonTag.DONE)) {
            carbonDescriptor.getCarbonTags().add(CarbonTag.DONE);
        }

        parent.publish("/carbon/transmit", carbonDescriptor, Integer.valueOf(1));
    }
}
