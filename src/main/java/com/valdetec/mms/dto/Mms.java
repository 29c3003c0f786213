package com.valdetec.mms.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A multimedia message. Direction 0 is inbound, 1 is outbound; the timestamp is in milliseconds.
 */
public class Mms implements Serializable {

    private int id;
    private long threadId;
    private long timestamp;
    private String subject;
    private int direction;
    private MmsHeader header;
    private List<MmsPart> parts;

    public Mms() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public MmsHeader getHeader() {
        return header;
    }

    public void setHeader(MmsHeader header) {
        this.header = header;
    }

    public List<MmsPart> getParts() {
        return parts;
    }

    public void setParts(List<MmsPart> parts) {
        this.parts = parts;
    }

    @Override
    public String toString() {
        return "Mms id: " + id + " thread: " + threadId + " direction: " + direction + " header: " + header + " parts: " + parts;
    }
}
