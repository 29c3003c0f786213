/*
 * Registers the "metrics" key with the reliable-delivery base. create wraps a MetricsEvent in a
 * request under that key, and execute, which the base calls for each queued event, takes no
 * action.
 */
package com.valdetec.devicecarbon.features.metrics;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.features.reliabledelivery.ReliableDeliverySenderFeatureBase;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.MetricsEvent;

import java.io.IOException;

public class MetricsReliableDeliverySenderFeature extends ReliableDeliverySenderFeatureBase<DeviceCarbonConfiguration, MetricsEvent> {

    protected static final String DELIVERY_KEY = "metrics";

    public MetricsReliableDeliverySenderFeature() {
        super(DELIVERY_KEY);
    }

    @Override
    protected void execute(MetricsEvent m) throws Exception {
        // Intentionally does nothing
    }

    /**
     * Uses the same key that the constructor passes to super, linking these requests to this
     * sender.
     */
    public static ReliableDeliveryRequest create(MetricsEvent m) throws IOException {
        return new ReliableDeliveryRequest(DELIVERY_KEY, m);
    }
}
