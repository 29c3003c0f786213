package com.valdetec.framework.pubsub;

public interface PendingResult {

    void succeed(Object... params);

    void fail(Throwable throwable);

    void fail(Object... params);

}
