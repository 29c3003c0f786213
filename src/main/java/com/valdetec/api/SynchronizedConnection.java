/*
 * Wraps another connection so that every call takes one lock on this wrapper, letting threads
 * share a single connection and its session key one call at a time.
 */
package com.valdetec.api;

import java.io.IOException;
import java.util.Map;

public class SynchronizedConnection implements SyncConnection {

    private final SyncConnection connection;

    public SynchronizedConnection(SyncConnection connection) {
        this.connection = connection;
    }

    @Override
    public synchronized String execute(String method, Map<String, Object> args) throws IOException {
        return this.connection.execute(method, args);
    }

    @Override
    public synchronized String execute(String method) throws IOException {
        return this.connection.execute(method);
    }

    @Override
    public synchronized void setSessionKey(String sessionKey) {
        this.connection.setSessionKey(sessionKey);
    }

    @Override
    public synchronized String getSessionKey() {
        return this.connection.getSessionKey();
    }
}
