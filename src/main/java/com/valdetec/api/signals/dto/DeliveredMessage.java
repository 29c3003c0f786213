package com.valdetec.api.signals.dto;

import java.io.Serializable;

/**
 * A signal pushed by the signal server. Type and event name the topic, e.g. "carbon" and "proxy";
 * content is the payload as text.
 */
public class DeliveredMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String event;
    private String content;

    public String getType() {
        return type;
    }

    public String getEvent() {
        return event;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "DeliveredMessage{type=" + type + ", event=" + event + ", content=" + content + "}";
    }
}
