package com.valdetec.signals.features.sockets.reconnect;

import java.util.Date;

/**
 * Implementations turn the last confirmed connection time into the time of the next reconnect
 * attempt.
 */
public interface ReconnectManager {

    /**
     * Takes the time the link was last confirmed and returns the date at which the link should be reattempted.
     * The returned date is in local machine time.
     *
     * @param time the last time the connection was confirmed
     * @return the date when the next reconnect attempt should be made
     */
    Date next(long time);
}
