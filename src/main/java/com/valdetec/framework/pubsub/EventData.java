package com.valdetec.framework.pubsub;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The extras of one publish, plus the observers the publisher attached for its success or failure.
 */
public class EventData {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventData.class);

    public Object[] extras;

    private final List<Callback> successObservers = new CopyOnWriteArrayList<Callback>();
    private final List<Callback> failureObservers = new CopyOnWriteArrayList<Callback>();

    public EventData() {
    }

    public EventData(Object... extras) {
        this.extras = extras;
    }

    /**
     * The one callback observes both success and failure.
     */
    public EventData(Callback callback) {
        this(callback, callback);
    }

    public EventData(Callback success, Callback failure, Object... extras) {
        this.extras = extras;
        observeSuccess(success);
        observeFailure(failure);
    }

    public void observeSuccess(Callback callback) {
        successObservers.add(callback);
    }

    public void observeFailure(Callback callback) {
        failureObservers.add(callback);
    }

    /**
     * Each success observer is called at once with the params as the extras of a new EventData.
     */
    public void succeed(String uri, Object... params) {
        notifyObservers(successObservers, uri, params);
    }

    public void fail(String uri, Object... params) {
        notifyObservers(failureObservers, uri, params);
    }

    private void notifyObservers(List<Callback> observers, String uri, Object... params) {
        for (Callback callback : observers) {
            try {
                callback.notify(uri, new EventData(params));
            } catch (Exception e) {
                LOGGER.error("Error notifying result of " + uri, e);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("[EventData: %s]", Arrays.toString(extras));
    }

}
