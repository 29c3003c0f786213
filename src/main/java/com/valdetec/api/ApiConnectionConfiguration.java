package com.valdetec.api;

/**
 * Where the cloud lives. Each value is read once, when the class loads, from a system property
 * (valdetec.api.host, valdetec.signals.host, valdetec.signals.port), so a run or test can point
 * the app at another machine by setting the property before any caller loads.
 */
public final class ApiConnectionConfiguration {

    /**
     * Scheme and host, no trailing slash; callers append "/path".
     */
    public static final String API_HOST = System.getProperty("valdetec.api.host", "https://api.valdetec.example");

    public static final String SIGNALS_HOST = System.getProperty("valdetec.signals.host", "signals.valdetec.example");

    public static final int SIGNALS_PORT = Integer.getInteger("valdetec.signals.port", 8080);

    private ApiConnectionConfiguration() {
    }
}
