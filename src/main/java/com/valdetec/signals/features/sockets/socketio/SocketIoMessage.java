package com.valdetec.signals.features.sockets.socketio;

import java.io.Serializable;

/**
 * One socket.io frame, "type:id:endpoint:data". The id is kept as text: "" when absent, and it may
 * end in "+" when the sender asks for an ACK.
 */
public class SocketIoMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MessageType type;
    private String id;
    private final String endpoint;
    private final String data;

    public SocketIoMessage(MessageType type, long id, String endpoint, String data) {
        this.type = type;
        this.id = String.valueOf(id);
        this.endpoint = endpoint;
        this.data = data;
    }

    public SocketIoMessage(String type, String id, String endpoint, String data) {
        this.type = MessageType.parse(type);
        this.id = id;
        this.endpoint = endpoint;
        this.data = data;
    }

    public MessageType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(long id) {
        this.id = String.valueOf(id);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SocketIoMessage{" + type + ":" + id + ":" + endpoint + ":" + data + "}";
    }
}
