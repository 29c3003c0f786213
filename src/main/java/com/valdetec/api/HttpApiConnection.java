package com.valdetec.api;

/**
 * An ApiConnection over SyncHttpConnection, one call at a time.
 */
public class HttpApiConnection extends SynchronizedConnection implements ApiConnection {

    public HttpApiConnection(SyncConnection connection) {
        super(connection);
    }
}
