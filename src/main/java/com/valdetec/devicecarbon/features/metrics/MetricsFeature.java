/*
 * Turns each MetricsEvent published on "/metrics/enqueue" into a reliable-delivery request under
 * the "metrics" key and republishes it on "/delivery/enqueue". Metrics therefore pass through the
 * same delivery queue as the other requests.
 */
package com.valdetec.devicecarbon.features.metrics;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.MetricsEvent;

public class MetricsFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    @Override
    protected void onInit() {
        subscribe("/metrics/enqueue", this);
    }


    @Override
    public void notify(String eventName, EventData eventData) throws Exception {
        // Expects the event's extra to be a MetricsEvent, as DebugMetricsFeature publishes it.
        MetricsEvent m = EventDataUtil.getExtra(MetricsEvent.class, eventData);
        ReliableDeliveryRequest request = MetricsReliableDeliverySenderFeature.create(m);
        publish("/delivery/enqueue", request);
    }
}
