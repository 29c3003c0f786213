package com.valdetec.signals.features.sockets;

import com.valdetec.concurrency.RestorableConverter;

/**
 * TWire is the form sent over the socket and TBusiness the parsed form. convert goes wire to
 * business, and restore goes business to wire.
 */
public interface SocketSpec<TWire, TBusiness> extends RestorableConverter<TWire, TBusiness>{

    /**
     * Generate something that you can send directly to the server as a keepalive.
     *
     * @return something you can send directly to the server
     */
    TWire keepAlive();

    /**
     * Given a business level object (from the server),
     * can you determine if it's a keepalive?
     *
     * @param frame the object that the server sent
     * @return true if it's a keepalive, false otherwise.
     */
    boolean isKeepAlive(TBusiness frame);
}
