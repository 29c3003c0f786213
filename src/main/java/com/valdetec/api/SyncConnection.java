/*
 * A blocking request contract: execute sends a path, with optional parameters, and returns the
 * body as a string, using a stored session key.
 */
package com.valdetec.api;

import java.io.IOException;
import java.util.Map;

public interface SyncConnection {

    public String execute(String method) throws IOException;

    public String execute(String method, Map<String, Object> parameters) throws IOException;

    String getSessionKey();

    void setSessionKey(String sessionKey);


}
