package com.valdetec.framework.pubsub;

public interface SucceedFailCallback {

    void notifySuccess(String uri, EventData eventData);

    void notifyFailure(String uri, EventData eventData);

}
