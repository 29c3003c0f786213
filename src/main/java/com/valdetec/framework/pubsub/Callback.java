package com.valdetec.framework.pubsub;

public interface Callback {

    void notify(String uri, EventData eventData) throws Exception;

}
