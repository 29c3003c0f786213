/*
 * Wraps a Callback so that each notification is posted to the given Activity's UI thread instead
 * of running on the publisher's thread.
 */
package com.valdetec.framework.pubsub;

import android.app.Activity;

/**
 * Used to boomerang the notification to the UI thread.
 */
public class UiThreadCallbackAdapter extends CallbackAdapter {

    private final Activity activity;

    public UiThreadCallbackAdapter(Activity activity, Callback callback) {
        super(callback);
        this.activity = activity;
    }

    @Override
    public void notify(final String uri, final EventData eventData) throws Exception {
        // Off the UI thread, notify returns once the Runnable is queued, so a failure in the
        // wrapped callback surfaces on the UI thread rather than to the publisher.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UiThreadCallbackAdapter.super.notify(uri, eventData);
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so any failure is rethrown
                    // wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });
    }

}
