package com.valdetec.devicecarbon.signatures;

import java.util.Date;

/**
 * An SMS waiting in CarbonSignatureDataProvider's queue until its local message row is found. An
 * id of 0 means the row must be searched for; direction 0 is outgoing, 1 incoming.
 */
public class SmsWaitingMessage {

    /**
     * Flushes that failed to resolve this message.
     */
    public int failCount;

    private final int id;
    private final String body;
    private final String friendHandset;
    private final String handsetKey;
    private final int direction;
    private final boolean read;
    private final Date date;

    public SmsWaitingMessage(String body, String friendHandset, String handsetKey, int direction, boolean read, long timestamp) {
        this(0, body, friendHandset, handsetKey, direction, read, new Date(timestamp));
    }

    public SmsWaitingMessage(int id, String body, String friendHandset, String handsetKey, int direction, boolean read) {
        this(id, body, friendHandset, handsetKey, direction, read, new Date());
    }

    private SmsWaitingMessage(int id, String body, String friendHandset, String handsetKey, int direction, boolean read, Date date) {
        this.id = id;
        this.body = body;
        this.friendHandset = friendHandset;
        this.handsetKey = handsetKey;
        this.direction = direction;
        this.read = read;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getFriendHandset() {
        return friendHandset;
    }

    public String getHandsetKey() {
        return handsetKey;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isRead() {
        return read;
    }

    public Date getDate() {
        return date;
    }
}
