/*
 * Wraps a Broker for one owner and records each subscription it forwards, so they can be moved or
 * removed together. While no broker is set, or while paused, calls go to an internal queue broker
 * that is created at init. resume and setBroker drain that queue into the real broker.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.ListDirectory;

import java.util.Collection;
import java.util.Set;

public class BrokerAgent<T extends Plugin<?>> extends PluginBase<T> implements Broker {

    private QueuedBrokerPlugin<BrokerAgent<T>> queue;
    private ListDirectory<String, Callback> subscriptions = new ListDirectory<String, Callback>();
    private boolean paused = false;

    Broker broker;

    public BrokerAgent() {
        // default constructor
    }

    public BrokerAgent(Broker broker) {
        // constructor that takes a broker for initial injection.
        this.broker = broker;
    }

    @Override
    protected void onInit() {
        // The queue is created even when a broker is set at init time, as pause moves the
        // subscriptions onto it.
        addPlugin(queue = new QueuedBrokerPlugin<BrokerAgent<T>>());
    }

    public Broker getBroker() {
        // Before onInit the queue is null, so with no broker set this returns null.
        return broker == null || paused == true ? queue : broker;
    }

    /**
     * Each recorded callback is unsubscribed from the current broker and subscribed on the queue
     * before paused is set, because getBroker must still return the real broker for the
     * unsubscribe. The records are kept, so destroy can still remove them.
     */
    public void pause() {
        if (subscriptions != null) {
            Set<String> uris = subscriptions.keySet();
            if (!CollectionUtil.isNullOrEmpty(uris)) {
                for (String uri : uris) {
                    Collection<Callback> callbacks = subscriptions.get(uri);

                    for (Callback callback : callbacks) {
                        getBroker().unsubscribe(uri, callback);
                        queue.subscribe(uri, callback);
                    }
                }
            }
        }

        // begin queueing incoming publishes
        paused = true;
    }

    /**
     * paused is cleared first so getBroker returns the real broker again. With no broker set, the
     * queue keeps everything.
     */
    public void resume() {
        // stop queuing.
        paused = false;

        if (broker != null) {
            queue.drainTo(broker);
        }
    }

    @Override
    public void publish(String uri) {
        this.getBroker().publish(uri);
    }

    @Override
    public void publish(String uri, EventData args) {
        this.getBroker().publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... args) {
        this.getBroker().publish(uri, args);
    }

    @Override
    @Deprecated
    public void publish(String uri, Callback callback) {
        this.getBroker().publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... extraArgs) {
        this.getBroker().publish(uri, callback, extraArgs);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        // After destroy, subscriptions is null, so this guard is what keeps the call from touching
        // it.
        if (!isDestroyed()) {
            getBroker().subscribe(uri, callback);
            subscriptions.add(uri, callback);
        }
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        if (!isDestroyed()) {
            getBroker().unsubscribe(uri, callback);
            subscriptions.remove(uri, callback);
        }
    }

    /**
     * Each recorded callback is unsubscribed from whichever broker getBroker selects, then both
     * references are dropped.
     */
    @Override
    protected void onDestroy() {
        if (subscriptions != null) {
            Set<String> uris = subscriptions.keySet();
            if (!CollectionUtil.isNullOrEmpty(uris)) {
                for (String uri : uris) {
                    Collection<Callback> callbacks = subscriptions.get(uri);

                    for (Callback callback : callbacks) {
                        getBroker().unsubscribe(uri, callback);
                    }
                }
            }

            subscriptions.clear();
        }

        subscriptions = null;
        broker = null;
    }

    /**
     * Queued work is drained into the new broker. A call before init finds no queue and only
     * stores the broker.
     */
    public void setBroker(Broker broker) {
        this.broker = broker;

        if (queue != null) {
            queue.drainTo(broker);
        }
    }

}
