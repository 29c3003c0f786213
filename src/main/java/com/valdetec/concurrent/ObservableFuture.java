package com.valdetec.concurrent;

import com.valdetec.events.Observer;

/**
 * The result of an asynchronous call. Observers are notified with (sender, this future) once it
 * completes, or at once when added after completion.
 */
public interface ObservableFuture<V> {

    void addObserver(Observer<ObservableFuture<V>> observer);

    boolean isSuccess();

    Throwable getCause();

    V getResult();
}
