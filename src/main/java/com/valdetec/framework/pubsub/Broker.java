package com.valdetec.framework.pubsub;

public interface Broker {

    void publish(String uri);

    void publish(String uri, EventData args);

    void publish(String uri, Object... args);

    void publish(String uri, Callback callback);

    void publish(String uri, Callback callback, Object... args);

    void subscribe(String uri, Callback callback);

    void unsubscribe(String uri, Callback callback);

}
