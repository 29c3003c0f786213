/*
 * Shared Broker implementation for the fragment classes: onAttach captures the activity as the
 * target Broker and every Broker method forwards to it unchanged.
 */
package com.valdetec.framework;

import android.app.Activity;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

/**
 * Common code for Fragments that support the Broker publish/subscribe model of eventing
 *
 */
class BrokerBoundFragmentDelegate implements Broker {
    private Broker broker;

    /**
     * Rejects an activity that is not a Broker with ClassCastException, leaving any earlier broker
     * in place; calling a publish or subscribe method before a successful attach throws
     * NullPointerException since broker is still null.
     */
    public void onAttach(Activity activity) {
        if (!(activity instanceof Broker)) {
            throw new ClassCastException(activity.getClass().getCanonicalName() + "Activity must implement com.valdetec.framework.pubsub.Broker interface");
        }

        this.broker = (Broker) activity;
    }

    @Override
    public void publish(String uri) {
        broker.publish(uri);
    }

    @Override
    public void publish(String uri, EventData args) {
        broker.publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... args) {
        broker.publish(uri, args);
    }

    @Override
    public void publish(String uri, Callback callback) {
        broker.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... args) {
        broker.publish(uri, callback, args);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        broker.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        broker.unsubscribe(uri, callback);
    }
}
