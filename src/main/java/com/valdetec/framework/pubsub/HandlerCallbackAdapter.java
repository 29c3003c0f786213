package com.valdetec.framework.pubsub;

import android.os.Handler;

/**
 * Use to reroute a callback to a Handler (for android)
 *
 */
public class HandlerCallbackAdapter implements Callback {

    Handler handler;
    Callback callback;

    /**
     *
     * @param handler The handler responsible for delivering the events
     * @param callback The callback to be notified on the handlers thread
     */
    public HandlerCallbackAdapter(Handler handler, Callback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * This constructor is a convenience that instantiates a new Handler with the current thread's Looper
     * @param callback
     */
    public HandlerCallbackAdapter(Callback callback) {
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one.
        this(new Handler(), callback);
    }

    @Override
    public void notify(final String uri, final EventData eventData) throws Exception {

        // On the handler's thread the callback runs synchronously, and its exceptions reach the caller.
        // Otherwise it is posted to the handler, and exceptions are only printed. The check
        // compares against the handler's looper thread.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            // We're on the handler's thread so there's no reason to post this to the handler
            callback.notify(uri, eventData);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.notify(uri, eventData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
