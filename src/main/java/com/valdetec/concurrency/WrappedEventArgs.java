package com.valdetec.concurrency;

/**
 * A wrapped container that holds a callback object, and it's eventArgs
 *
 *
 * @param <TSender>
 * @param <TResult>
 */
public class WrappedEventArgs<TSender, TResult> extends EventArgs<TResult> {

    /**
     * No constructor sets callback, so assign it after construction.
     */
    public Callback<TSender, EventArgs<TResult>> callback;
    public Object request;

    public WrappedEventArgs(Object request, TResult result, Object eventState) {
        super(result, eventState);
        this.request = request;
    }

    public WrappedEventArgs() {
    }

}
