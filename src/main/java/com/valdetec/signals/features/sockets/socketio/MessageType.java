package com.valdetec.signals.features.sockets.socketio;

import java.util.HashMap;
import java.util.Map;

/*
          0 : Disconnect
          Disconnect a socket or session

        1 : Connect
          Open a socket

        2 : Heartbeat
          Received by the clients to check if
          connection is still there or to send keep-alive messages.

        3 : Message
          Send a message

        4 : JSON Message
          Sends a json encoded message

        5 : Event
          Send an event and name and data

        6 : ACK
          acknowledges receipt of a message/event

        7 : Error
          fires on error

        8 : Noop
          do nothing


 */

public enum MessageType {

    DISCONNECT(0),
    CONNECT(1),
    HEARTBEAT(2),
    MESSAGE(3),
    JSON_MESSAGE(4),
    EVENT(5),
    ACK(6),
    ERROR(7),
    NOOP(8);

    /**
     * Maps each wire number back to its constant. parse depends on it.
     */
    private static Map<Integer, MessageType> map = new HashMap<Integer, MessageType>();

    static {
        map.put(DISCONNECT.getValue(), MessageType.DISCONNECT);
        map.put(CONNECT.getValue(), MessageType.CONNECT);
        map.put(MESSAGE.getValue(), MessageType.MESSAGE);
        map.put(JSON_MESSAGE.getValue(), MessageType.JSON_MESSAGE);
        map.put(HEARTBEAT.getValue(), MessageType.HEARTBEAT);
        map.put(EVENT.getValue(), MessageType.EVENT);
        map.put(NOOP.getValue(), MessageType.NOOP);
        map.put(ERROR.getValue(), MessageType.ERROR);
        map.put(ACK.getValue(), MessageType.ACK);
    }

    MessageType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Returns null for numbers with no constant, such as 9. A non-numeric string throws
     * NumberFormatException.
     */
    public static MessageType parse(String messageTypeString) {
        int value = Integer.parseInt(messageTypeString);
        return map.get(value);
    } // parse Socket.io message
}
