package com.valdetec.devicecarbon.features;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes carbon descriptors published on /carbon/transmit and hands them to /delivery/enqueue
 * as one reliable-delivery payload.
 */
public class CarbonTransmitFeature extends Feature<DeviceCarbonConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonTransmitFeature.class);

    private static final UriAgent CARBON_TRANSMIT = new UriAgent("/carbon/transmit");

    @Override
    protected void onInit() {
        subscribe(CARBON_TRANSMIT, doCarbonTransmit);
    }

    private Callback doCarbonTransmit = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            List<CarbonDescriptor> carbonDescriptors = EventDataUtil.getList(CarbonDescriptor.class, eventData, 0);
            ReliableDeliveryRequest customDeliveryRequest = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData, 1);
            int priority = EventDataUtil.getInteger(eventData, 1, 2);
            String strategy = StringUtil.defaultValue(EventDataUtil.getString(eventData, 2), "carbon_sync");

            // An empty list is rejected as well as null, so nothing is enqueued without a payload.
            if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
                throw new IllegalArgumentException("The carbonDescriptors list is null!");
            }

            // Every descriptor is stamped with the account's current session key, replacing
            // whatever the publisher set.
            for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
                carbonDescriptor.setSubscriberSession(((DeviceCarbonConfiguration) ((Application) parent).configuration)
                        .getAccount().getSessionKey());
            }

            // clone it so the caller's request is left untouched.
            ReliableDeliveryRequest deliveryRequest = ReliableDeliveryRequest.clone(customDeliveryRequest);

            // The priority argument applies only when no request was supplied. It is cast to byte,
            // so 200 would wrap to -56.
            if (deliveryRequest == null) {
                deliveryRequest = new ReliableDeliveryRequest();
                deliveryRequest.setPriority((byte) priority);
            }

            deliveryRequest.payload = getBytes(carbonDescriptors);
            if (deliveryRequest.payload == null) {
                throw new IllegalStateException("The carbonDescriptors could not be serialized");
            }
            // A strategy already set on the supplied request wins; otherwise the event's strategy
            // is used, defaulting to "carbon_sync".
            deliveryRequest.setStrategy(StringUtil.defaultValue(deliveryRequest.getStrategy(), strategy));

            parent.publish("/delivery/enqueue", deliveryRequest);
        }
    };

    public static byte[] getBytes(List<CarbonDescriptor> carbonDescriptors) {
        return getBytes((Object) carbonDescriptors);
    }

    /**
     * Uses Java serialization, so every element must be Serializable. On any IOException,
     * including a non-serializable element, this logs and returns null.
     */
    public static byte[] getBytes(Object object) {
        if (object == null) {
            throw new NullPointerException("object");
        }

        byte[] bytes;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            bytes = bos.toByteArray();

            oos.close();
            bos.close();
        } catch (IOException e) {
            LOGGER.error("Exception while serializing carbonDescriptors", e);
            bytes = null;
        }

        return bytes;
    }
}
