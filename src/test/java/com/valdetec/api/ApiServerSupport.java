package com.valdetec.api;

import static org.junit.Assert.assertEquals;

import com.valdetec.stubs.StubApiServer;

import java.io.IOException;

/**
 * One stand-in cloud (API and signal server on 127.0.0.1) for every test of a run.
 * ApiConnectionConfiguration reads its hosts once, so the ports are fixed by the first call: free
 * ports, unless the valdetec.* system properties already name some. stop() takes the stand-ins
 * down; the next server() starts fresh ones, with empty state, on the same ports.
 */
public final class ApiServerSupport {

    private static StubApiServer server;

    private ApiServerSupport() {
    }

    public static synchronized StubApiServer server() throws IOException {
        if (server == null) {
            String host = System.getProperty("valdetec.api.host");

            if (host == null) {
                server = StubApiServer.start();
                server.setSystemProperties();
            } else {
                server = StubApiServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)),
                        Integer.getInteger("valdetec.signals.port"));
            }

            assertEquals(server.getHost(), ApiConnectionConfiguration.API_HOST);
            assertEquals(server.getSignalServer().getPort(), ApiConnectionConfiguration.SIGNALS_PORT);
        }

        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
