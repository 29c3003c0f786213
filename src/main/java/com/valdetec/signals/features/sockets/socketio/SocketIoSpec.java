/*
 * Adapts SocketIoMessageConverter to the SocketSpec contract for socket.io frames and adds a
 * message id counter shared by keepAlive and restore. Every outgoing frame, keep-alive or not,
 * takes the next id, starting at 0. convert passes incoming strings straight through. A keep-alive
 * is a heartbeat message, which the converter writes using the JSON message type code.
 */
package com.valdetec.signals.features.sockets.socketio;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.signals.features.sockets.SocketSpec;
import com.valdetec.util.DataConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketIoSpec implements SocketSpec<String, SocketIoMessage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketIoSpec.class);

    private final RestorableConverter<String, SocketIoMessage> converter = SocketIoMessageConverter.getInstance();

    private volatile long messageId = 0;

    /**
     * synchronized makes the read-and-increment atomic, so two threads never get the same id;
     * volatile alone would not guarantee that.
     */
    private synchronized long nextMessageId() {
        return messageId++;
    }

    @Override
    public String keepAlive() {
        try {
            return converter.restore(new SocketIoMessage(MessageType.HEARTBEAT, nextMessageId(), null, null));
        } catch (Exception e) {
            LOGGER.error("Error converting?", e);
            throw new RuntimeException(e); // wraps the checked exception so keepAlive() needs no throws clause
        }
    }

    @Override
    public boolean isKeepAlive(SocketIoMessage frame) {
        if (frame.getType() == MessageType.HEARTBEAT) {
            return true;
        } else if (frame.getType() != MessageType.JSON_MESSAGE) {
            return false;
        } else {
            // A JSON message counts as a keep-alive only when its data is exactly "{}"; null data
            // does not.
            return "{}".equals(frame.getData());
        }
    }

    @Override
    public String restore(SocketIoMessage source) throws DataConversionException {
        // Overwrites any id already on the message, changing the caller's object before it is
        // serialised.
        source.setId(nextMessageId());
        return converter.restore(source);
    }

    @Override
    public SocketIoMessage convert(String source) throws DataConversionException {
        return converter.convert(source);
    }
}
