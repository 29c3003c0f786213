/*
 * Keys for the socket settings store; RETRY_COUNT holds the reconnect counter as a string.
 */
package com.valdetec.signals.features.sockets;

public enum SocketPreferences {

    STARTED,

    HOST,

    PORT,

    RETRY_COUNT,

    KEEP_ALIVE_INTERVAL_MOBILE,
    KEEP_ALIVE_INTERVAL_WIFI,
    KEEP_ALIVE_INTERVAL_WIMAX,
    KEEP_ALIVE_INTERVAL_UNKNOWN
}
