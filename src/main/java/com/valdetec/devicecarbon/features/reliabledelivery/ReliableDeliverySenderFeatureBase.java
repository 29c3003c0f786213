package com.valdetec.devicecarbon.features.reliabledelivery;

import com.valdetec.framework.Feature;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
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
        ReliableDeliveryRequest reliableDeliveryRequest = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);

        try {
            TPayload request = (TPayload) SerializingUtil.deserialize(reliableDeliveryRequest.getPayload());
            execute(request);
            EventDataUtil.succeed((Broker) parent, uri, eventData, uriAgent, reliableDeliveryRequest);
        } catch (Exception ex) {
            EventDataUtil.fail((Broker) parent, uri, eventData, uriAgent, reliableDeliveryRequest, ex);
        }
    }

    protected abstract void execute(TPayload payload) throws Exception;
}
