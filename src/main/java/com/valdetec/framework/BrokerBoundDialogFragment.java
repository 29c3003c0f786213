/*
 * DialogFragment that is itself a Broker: each publish, subscribe and unsubscribe call is handed
 * to a BrokerBoundFragmentDelegate, which forwards it to the host activity.
 */
package com.valdetec.framework;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

public class BrokerBoundDialogFragment extends DialogFragment implements Broker {

    private final BrokerBoundFragmentDelegate delegate = new BrokerBoundFragmentDelegate();

    /**
     * The superclass attach runs first; the delegate then requires the activity to implement
     * Broker, throwing ClassCastException otherwise. Broker calls made before onAttach reach a
     * delegate with no broker and fail with NullPointerException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        delegate.onAttach(activity);
    }

    @Override
    public void publish(String uri) {
        delegate.publish(uri);
    }

    @Override
    public void publish(String uri, EventData args) {
        delegate.publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... args) {
        delegate.publish(uri, args);
    }

    @Override
    public void publish(String uri, Callback callback) {
        delegate.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... args) {
        delegate.publish(uri, callback, args);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        delegate.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        delegate.unsubscribe(uri, callback);
    }
}
