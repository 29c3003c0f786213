/*
 * Builds a DefaultObservableFuture that is put into a failed state with the given throwable while
 * it is being constructed.
 */
package com.valdetec.concurrent;

public class FakeFailingObservableFuture<V> extends DefaultObservableFuture<V> {

    public FakeFailingObservableFuture(Object sender, Throwable ex) {
        super(sender);
        setFailure(ex);
    }

}
