/*
 * Emits one metrics event per carbon descriptor at two points of a proxy send. The first is
 * labelled acknowledge, when "/carbon/proxy" arrives with a descriptor list. The second is
 * labelled complete, when the "proxy_sms" reliable delivery succeeds. Each event pairs the
 * account's mobile number, as source, with the descriptor's handset key. Events are published to
 * "/metrics/enqueue" for MetricsFeature to queue.
 */
package com.valdetec.devicecarbon.features.metrics;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.MetricsEvent;
import com.valdetec.util.SerializingUtil;

import java.util.Date;
import java.util.List;

public class DebugMetricsFeature extends Feature<DeviceCarbonConfiguration> {

    private Callback onCarbonProxy = new Callback() {
        @Override
        public void notify(String eventName, EventData eventData) throws Exception {
            List<CarbonDescriptor> carbonDescriptors = EventDataUtil.getList(CarbonDescriptor.class, eventData);
            processEvent(AbacusEvent.Proxy, AbacusComponentName.CarbonAcknowledge, carbonDescriptors);
        }
    };

    private Callback onCarbonProxyDone = new Callback() {
        @Override
        public void notify(String name, EventData eventData) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);
            // The success event carries the delivered request itself, and its payload is
            // deserialized back into the descriptor list that was sent.
            List<CarbonDescriptor> carbonDescriptors = (List<CarbonDescriptor>) SerializingUtil.deserialize(request.getPayload());

            processEvent(AbacusEvent.Proxy, AbacusComponentName.CarbonComplete, carbonDescriptors);
        }
    };

    @Override
    protected void onInit() {
        subscribe("/carbon/proxy", onCarbonProxy);
        subscribe("/success/delivery/send/proxy_sms", onCarbonProxyDone);
    }

    private void processEvent(AbacusEvent type, AbacusComponentName component, List<CarbonDescriptor> carbonDescriptors) throws Exception {
        // A null or empty list publishes nothing.
        if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            return;
        }

        String source = parent.configuration.getAccount().getMobileNumber();
        for (CarbonDescriptor descriptor : carbonDescriptors) {
            String dest = descriptor.getHandsetKey();

            // Each descriptor gets its own timestamp and a null note. For example, three
            // descriptors give three events with the same source and different handset keys.
            MetricsEvent e = AbacusUtil.create(type, component, source, dest, null, new Date());
            publish("/metrics/enqueue", e);
        }
    }
}
