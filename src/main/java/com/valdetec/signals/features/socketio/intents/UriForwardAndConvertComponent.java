/*
 * Relays events from one broker topic to another. Once initialised, it subscribes to sourceUri.
 * Each event's EventData is turned into TSource by the shared SimpleEventDataConverter, then into
 * TDestination by the converter given at construction, and the result is published on resultUri
 * through the parent. The parent must be both a Broker and a Plugin.
 */
package com.valdetec.signals.features.socketio.intents;

import com.valdetec.framework.Component;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.SimpleEventDataConverter;
import com.valdetec.util.Converter;

public class UriForwardAndConvertComponent<TParent extends Broker & Plugin<?>, TSource, TDestination> extends Component<TParent> {

    private String sourceUri;
    private Converter<EventData, TSource> eventDataConverter = SimpleEventDataConverter.getInstance();
    private Converter<TSource, TDestination> converter;
    private String resultUri;

    /**
     * An exception from either conversion or from publish leaves notify, which declares throws
     * Exception, and nothing is published for that event.
     */
    private Callback notify = new Callback() {
        @Override
        public void notify(String eventName, EventData parameters) throws Exception {
            // 1. Two step: convert from event data to Source
            TSource resultConvertedToSource = eventDataConverter.convert(parameters);

            // 2. Now convert from source to destination
            TDestination resultConvertedToDestination = converter.convert(resultConvertedToSource);

            // 3. And finally we push it onto our parent
            parent.publish(resultUri, resultConvertedToDestination);
        }
    };

    public UriForwardAndConvertComponent(String sourceUri, Converter<TSource, TDestination> converter, String resultUri) {
        this.converter = converter;
        this.resultUri = resultUri;
        this.sourceUri = sourceUri;
    }

    @Override
    protected void onInit() {
        // Subscribing only here means no event is relayed before the component is initialised.
        subscribe(sourceUri, notify);
    }
}
