package com.valdetec.concurrent;

import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;

/**
 * Completed once by setSuccess or setFailure; later completions are ignored and return false.
 */
public class DefaultObservableFuture<V> implements ObservableFuture<V> {

    private final Object sender;
    private final ObservableHelper<ObservableFuture<V>> observableHelper = new ObservableHelper<ObservableFuture<V>>();

    private boolean done;
    private boolean success;
    private V result;
    private Throwable cause;

    public DefaultObservableFuture(Object sender) {
        this.sender = sender;
    }

    @Override
    public void addObserver(Observer<ObservableFuture<V>> observer) {
        synchronized (this) {
            if (!done) {
                observableHelper.addObserver(observer);
                return;
            }
        }
        observer.notify(sender, this);
    }

    public boolean setSuccess(V result) {
        synchronized (this) {
            if (done) {
                return false;
            }
            this.done = true;
            this.success = true;
            this.result = result;
        }
        observableHelper.notifyObservers(sender, this);
        return true;
    }

    public boolean setFailure(Throwable cause) {
        synchronized (this) {
            if (done) {
                return false;
            }
            this.done = true;
            this.cause = cause;
        }
        observableHelper.notifyObservers(sender, this);
        return true;
    }

    @Override
    public synchronized boolean isSuccess() {
        return success;
    }

    @Override
    public synchronized Throwable getCause() {
        return cause;
    }

    @Override
    public synchronized V getResult() {
        return result;
    }
}
