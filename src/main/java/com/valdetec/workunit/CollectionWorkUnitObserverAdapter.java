package com.valdetec.workunit;

import java.util.Collection;

/**
 * Will broadcast the message to multiple observer objects.
 */
public class CollectionWorkUnitObserverAdapter<T> implements WorkUnitObserver<T> {
    /**
     * Null until set by the constructor or setObservers, and every broadcast iterates it, so it
     * has to be set before use.
     */
    private Collection<WorkUnitObserver<T>> observers;

    public CollectionWorkUnitObserverAdapter(Collection<WorkUnitObserver<T>> observers) {
        this.observers = observers;
    }

    public CollectionWorkUnitObserverAdapter() {
    }

    /**
     * Broadcasts a successful result.
     */
    @Override
    public void success(T t) {
        // Observers run in iteration order on the caller's thread; an exception from one stops the
        // rest from being notified.
        for (WorkUnitObserver<T> observer : observers) {
            observer.success(t);
        }
    }

    /**
     * Broadcasts progress.
     */
    @Override
    public void progress(int percentage) {
        for (WorkUnitObserver<T> observer : observers) {
            observer.progress(percentage);
        }
    }

    /**
     * Broadcasts a failure without a result object.
     */
    @Override
    public void failure(int errorCode, Throwable e) {
        for (WorkUnitObserver<T> observer : observers) {
            observer.failure(errorCode, e);
        }
    }

    /**
     * Broadcasts a failure together with a result object.
     */
    @Override
    public void failure(T t, int errorCode, Throwable e) {
        for (WorkUnitObserver<T> observer : observers) {
            observer.failure(t, errorCode, e);
        }
    }

    /**
     * Broadcasts a success that carries no data.
     */
    @Override
    public void success() {
        for (WorkUnitObserver<T> observer : observers) {
            observer.success();
        }
    }

    /**
     * Returns the field itself, so changes made through it affect later broadcasts.
     */
    public Collection<WorkUnitObserver<T>> getObservers() {
        return observers;
    }

    public void setObservers(Collection<WorkUnitObserver<T>> observers) {
        this.observers = observers;
    }
}
