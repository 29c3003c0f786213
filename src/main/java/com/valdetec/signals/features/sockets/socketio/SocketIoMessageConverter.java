package com.valdetec.signals.features.sockets.socketio;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.util.DataConversionException;

import java.util.regex.Pattern;

public class SocketIoMessageConverter implements RestorableConverter<String, SocketIoMessage> {

    /**
     * Splits frames on ':' into type, id, endpoint and data.
     */
    private static final Pattern socketIoPattern = Pattern.compile(":");

    private static final int LIMIT = 4;

	/**
     * A guttural string looks like this: "1::/chat" etc etc etc
     *
     * @param source the string to convert into a socket.io message
     * @return A SocketIoMessage with the parsed data injected from the string.
     * @throws com.valdetec.util.DataConversionException To describe the reason for failure
     */
    @Override
    public SocketIoMessage convert(String source) throws DataConversionException {
        // "5::/socket.io:{name:"echo"args:[um,hello statsService your awesome]}"

        String[] blocks = socketIoPattern.split(source, LIMIT);

        // With LIMIT 4 the data block keeps any further colons. For example,
        // "5::/socket.io:{name:x}" gives "5", "", "/socket.io" and "{name:x}". A frame with only
        // two colons has no data block, which is left null.
        String messageTypeString = blocks[0];
        String messageIdString = blocks[1];
        String messageEndpointString = blocks[2];
        String messageDataString = blocks.length > 3 ? blocks[3] : null;

        return new SocketIoMessage(messageTypeString, messageIdString, messageEndpointString, messageDataString);
    }

	@Override
	public String restore(SocketIoMessage source)
            throws DataConversionException {
        int type = source.getType().getValue();

        // What socket.io thinks is heartbeat, is actually "json message" with a data content of "{}"
        if (source.getType() == MessageType.HEARTBEAT) {
            // Because of this remapping, a heartbeat with id 7 and null endpoint and data restores
            // to "4:7::".
            type = MessageType.JSON_MESSAGE.getValue();
        } else if (source.getType() == MessageType.CONNECT) {
            // socket.io hates us! so connect is 1:id:data notice it lacks the endpoint
            return String.format("%s:%s:%s", type, source.getId(), nullCheck(source.getData()));
        }

        // Null endpoint or data is written as an empty string, never as "null".
        return String.format("%s:%s:%s:%s", type, source.getId(), nullCheck(source.getEndpoint()), nullCheck(source.getData()));
    }

    /**
     * Turns null into "" so that no "null" text reaches the wire.
     */
    private String nullCheck(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    public static RestorableConverter<String, SocketIoMessage> getInstance() {
        return INSTANCE;
    }

    private static final RestorableConverter<String, SocketIoMessage> INSTANCE = new SocketIoMessageConverter();
}
