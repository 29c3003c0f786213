package com.valdetec.observers;

import com.valdetec.concurrency.BufferedContentObserver;
import com.valdetec.events.ObservableHelper;
import com.valdetec.timers.Timer;

/**
 * A BufferedContentObserver whose buffered run is announced through getEvent(). By itself it
 * notifies null; subclasses override run() to notify what they found.
 */
public class ObservableBufferedContentObserver<T> extends BufferedContentObserver {

    protected final ObservableHelper<T> observableHelper = new ObservableHelper<T>();

    public ObservableBufferedContentObserver(Timer timer, long delay) {
        super(timer, delay);
    }

    @Override
    public void run() {
        observableHelper.notifyObservers(this, null);
    }

    /**
     * Raw, so observers of the single item type can be added to a collection-typed helper.
     */
    @SuppressWarnings("rawtypes")
    public ObservableHelper getEvent() {
        return observableHelper;
    }
}
