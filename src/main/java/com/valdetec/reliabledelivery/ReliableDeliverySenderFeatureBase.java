/*
 * Base for a feature that carries out one kind of delivery. On init it subscribes to
 * "/delivery/send/" plus the key given at construction. For each notification it takes the
 * ReliableDeliveryRequest from the event data, deserializes its payload and passes it to the
 * subclass's execute. The outcome is reported through the parent broker as success, or as failure
 * carrying the caught exception.
 */
package com.valdetec.reliabledelivery;

import com.valdetec.framework.Feature;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.util.SerializingUtil;

public abstract class ReliableDeliverySenderFeatureBase<T extends Configuration, TPayload> extends Feature<T> implements Callback {

    private final UriAgent uriAgent;

    public ReliableDeliverySenderFeatureBase(String deliveryKey) {
        uriAgent = new UriAgent("/delivery/send/" + deliveryKey);
    }

    @Override
    protected void onInit() {
        subscribe(uriAgent, this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        // Outside the try, so a failure here propagates from notify instead of being reported
        // through fail.
        ReliableDeliveryRequest deliveryRequest = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);

        try {
            TPayload payload = SerializingUtil.deserialize(deliveryRequest.getPayload());

            execute(payload);

            EventDataUtil.succeed((Broker)parent, uri, eventData, uriAgent, deliveryRequest);
        } catch (Exception e) {
            EventDataUtil.fail((Broker)parent, uri, eventData, uriAgent, deliveryRequest, e);
        }
    }

    protected abstract void execute(TPayload payload) throws Exception;

}
