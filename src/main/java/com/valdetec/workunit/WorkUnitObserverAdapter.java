/*
 * Turns work-unit outcomes into pub/sub replies for one request. It holds that request's
 * EventData, URI, agent and broker, and reports success or failure through the broker.
 */
package com.valdetec.workunit;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;

/**
 * Automatically reports success and failure back for the EventData through the broker.
 */
public class WorkUnitObserverAdapter<T> extends WorkUnitObserverBase<T> implements WorkUnitObserver<T> {

    private static final long serialVersionUID = 322403819608737766L;

    EventData eventData;
    String uri;
    UriAgent uriAgent;
    Broker broker;

    public WorkUnitObserverAdapter(EventData eventData, String uri, UriAgent uriAgent, Broker broker) {
        this.eventData = eventData;
        this.uri = uri;
        this.uriAgent = uriAgent;
        this.broker = broker;
    }

    @Override
    public void success(T result) {
        // The base success(T) only calls success(), which does nothing here, so the next line is
        // the only report; a bare success() call sends no reply.
        super.success(result);

        EventDataUtil.succeed(broker, uri, eventData, uriAgent, result);
    }

    @Override
    public void failure(int errorCode, Throwable e) {
        // The base failure(T, int, Throwable) delegates to this method, so failures that carry a
        // result are reported too, without that result.
        super.failure(errorCode, e);

        EventDataUtil.fail(broker, uri, eventData, uriAgent, e);
    }
}
