package com.valdetec.signals2.presence;

/**
 * This device's presence with the signal server.
 */
public class Presence {

    private UserAgent userAgent;

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }
}
