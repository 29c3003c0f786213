package com.valdetec.android;

/**
 * Plain Sms with public fields. Direction uses Sms.OUTBOUND (0) and Sms.INBOUND (1).
 */
public class DefaultSms implements Sms {

    public String address;
    public String body;
    public String mimeType;
    public int direction;
    public int id;
    public boolean read;
    public long timestamp;

    public DefaultSms() {
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return "Sms id: " + id + " address: " + address + " direction: " + direction + " read: " + read
                + " timestamp: " + timestamp + " body: " + body;
    }
}
