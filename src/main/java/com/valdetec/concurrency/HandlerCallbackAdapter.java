package com.valdetec.concurrency;

import android.os.Handler;

/**
 * Adapter class for performing callbacks on the ui thread.
 *
 */
@SuppressWarnings("unchecked")
public class HandlerCallbackAdapter<TSender, TEventArgs> extends CallbackAdapter<TSender, TEventArgs> {

    private final Handler handler;

    public HandlerCallbackAdapter(Handler handler, Callback<TSender, TEventArgs> callback) {
        super(callback);
        this.handler = handler;
    }

    public HandlerCallbackAdapter(Callback<TSender, TEventArgs> callback) {
        // new Handler() binds to the looper of the thread calling this constructor, so build it on
        // the thread that should receive the callbacks.
        this(new Handler(), callback);
    }

    /**
     * On this hook we should perform action on UI thread.
     *
     * @param sender of the event. this is very useful for implementing the signleton paatten with callbacks.
     * @param value  the value/result from the opration.
     */
    @Override
    public void onComplete(final TSender sender, final TEventArgs value) {
        // Returns at once; the wrapped onComplete runs later on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HandlerCallbackAdapter.super.onComplete(sender, value);
            }
        });

        // The contract here is that the callback has returned and we need to return as fast as possible.
        // so in this case we are doing another hop on the threads. kinda cool.
    }

}
