package com.valdetec.concurrent;

/**
 * A future that has already succeeded with the given result once construction finishes.
 */
public class FakeObservableFuture<V> extends DefaultObservableFuture<V> {

    public FakeObservableFuture(Object sender, V result) {
        super(sender);
        setSuccess(result);
    }

}
