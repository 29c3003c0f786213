package com.valdetec.api;

import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.util.Factory;

/**
 * Builds HTTP connections to ApiConnectionConfiguration.API_HOST that carry the given session key.
 */
public class HttpApiConnectionFactory implements Factory<ApiConnection> {

    private String sessionKey;
    private CommonExecutorFactory executorFactory;

    @Override
    public ApiConnection create() {
        SyncHttpConnection connection = new SyncHttpConnection(ApiConnectionConfiguration.API_HOST);
        connection.setSessionKey(sessionKey);
        return new HttpApiConnection(connection);
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setExecutorFactory(CommonExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }
}
