/*
 * Forwards each notification unchanged to the wrapped callback, which getCallback exposes. A null
 * callback fails on the first notify.
 */
package com.valdetec.framework.pubsub;

/**
 * Delegates notifications to a wrapped callback.
 *
 */
public class CallbackAdapter implements Callback {

    private final Callback callback;

    public CallbackAdapter(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        callback.notify(uri, eventData);
    }

}
