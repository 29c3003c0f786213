/*
 * Defines an asynchronous request contract: send takes a method, path and headers and yields the
 * response body as an InputStream through an ObservableFuture.
 */
package com.valdetec.api;

import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.lifecycle.Destroyable;

import java.io.InputStream;
import java.util.Map;

/**
 * Simple connection interface for sending generic requests against
 */
public interface Connection extends Destroyable {

    public ObservableFuture<InputStream> send(String method, String path, Map<String, Object> headers) throws Exception;

    boolean isConnected();

    boolean isAuthenticated();
}
