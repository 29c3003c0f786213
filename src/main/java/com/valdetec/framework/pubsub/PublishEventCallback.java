/*
 * Relays an event to another uri. Each notify converts the incoming EventData and publishes the
 * result on the fixed uri as a single varargs extra. The incoming eventUri is ignored.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.util.Converter;

public class PublishEventCallback<TDestination> implements Callback {

    private final Broker broker;
    private final String uri;
    private final Converter<EventData, TDestination> converter;

    public PublishEventCallback(Broker broker, String uri, Converter<EventData, TDestination> converter) {
        this.broker = broker;
        this.uri = uri;
        this.converter = converter;
    }

    @Override
    public void notify(String eventUri, EventData eventData) throws Exception {
        TDestination destination = converter.convert(eventData);

        broker.publish(uri, destination);
    }

}
