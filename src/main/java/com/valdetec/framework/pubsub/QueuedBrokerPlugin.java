package com.valdetec.framework.pubsub;

import com.valdetec.framework.Plugin;
import com.valdetec.util.CollectionUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Like a lobby: you can collect the list of callbacks you want and the list of
 * messages you want to publish, then you can ask this plugin to drainTo
 * a REAL broker and everything that you jammed into this lobby will be transferred
 * over.
 */
public class QueuedBrokerPlugin<T extends Plugin<?>> extends BrokerPlugin<T> {

    /**
     * Publish requests held in arrival order until drainTo replays them.
     */
    Queue<PublishRequest> queue = new LinkedList<>();

    /**
     * Nothing is delivered here; the event waits in the queue until drainTo.
     */
    @Override
    public void publish(String _uri, EventData args) {
        queue.add(new PublishRequest(_uri, args));
    }

    /**
     * Transfer all pending subscriptions and publish requests to a specified Broker
     */
    public void drainTo(Broker broker) {
        // Subscriptions move first, so the moved callbacks are already registered on the target
        // broker when the queued events are published there.
        PublishRequest request;

        if (directory != null) {
            // Drain all directory to broker
            Set<String> uris = directory.keySet();
            if (!CollectionUtil.isNullOrEmpty(uris)) {
                for (String uri : directory.keySet()) {
                    Collection<Callback> callbacks = directory.get(uri);
                    if (!CollectionUtil.isNullOrEmpty(callbacks)) {
                        for (Callback callback : callbacks) {
                            broker.subscribe(uri, callback);
                        }
                    }
                }
            }

            // Cleared so a second drainTo does not subscribe the same callbacks twice.
            directory.clear();
        }

        // Polling empties the queue in FIFO order, so events reach the broker in the order they
        // were queued.
        while ((request = queue.poll()) != null) {
            broker.publish(request.uri, request.args);
        }

        queue.clear();
    }

    public static class PublishRequest {
        String uri;
        EventData args;

        public PublishRequest(String uri, EventData args) {
            this.uri = uri;
            this.args = args;
        }
    }
}
