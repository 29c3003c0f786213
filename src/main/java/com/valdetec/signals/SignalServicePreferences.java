/*
 * Keys for the signals service's stored settings and statistics. Only sessionKey is lowercase, so
 * its name() differs in style from the others.
 */
package com.valdetec.signals;

/**
 * The preferences of the SignalsService.
 */
public enum SignalServicePreferences {
    CONNECTION,
    PINGS,
    PONGS,
    PONG_TIMEOUTS,
    RECONNECTS,
    CONNECTED_TIMESTAMP,
    DISCONNECTED_TIMESTAMP,
    MAX_CONNECTED,
    MAX_DISCONNECTED,
    AUTHENTICATED_TIMESTAMP,
    SUBSCRIBED_TIMESTAMP,
    DEBUG,
    CLIENT_ID,
    TOKEN,
    sessionKey,
    SUBSCRIBED_CLIENT_ID,
    FACE_ECO_NAME
}
