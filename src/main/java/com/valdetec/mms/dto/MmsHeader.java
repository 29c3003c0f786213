package com.valdetec.mms.dto;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Header fields of an MMS. To, cc and bcc are comma separated lists that may start with a comma.
 */
public class MmsHeader implements Serializable {

    private static final long serialVersionUID = 7696299463083310882L;

    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String transactionId;
    private long expiry;
    private String messageClass;
    private int mmsVersion;
    private int mmsType;
    private long messageSize;
    private String contentLocation;

    public MmsHeader() {
    }

    public MmsHeader(String from, String transactionId, long expiry, String messageClass, int mmsVersion, int mmsType,
                     long messageSize, String contentLocation) {
        this.from = from;
        this.transactionId = transactionId;
        this.expiry = expiry;
        this.messageClass = messageClass;
        this.mmsVersion = mmsVersion;
        this.mmsType = mmsType;
        this.messageSize = messageSize;
        this.contentLocation = contentLocation;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public Set<String> getToAsSet() {
        return asSet(to);
    }

    public Set<String> getCcAsSet() {
        return asSet(cc);
    }

    public Set<String> getBccAsSet() {
        return asSet(bcc);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public int getMmsVersion() {
        return mmsVersion;
    }

    public void setMmsVersion(int mmsVersion) {
        this.mmsVersion = mmsVersion;
    }

    public int getMmsType() {
        return mmsType;
    }

    public void setMmsType(int mmsType) {
        this.mmsType = mmsType;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    /**
     * Splits a comma list, trimming entries and skipping empty ones. Null gives an empty set.
     */
    private static Set<String> asSet(String list) {
        Set<String> result = new LinkedHashSet<String>();
        if (list != null) {
            for (String address : list.split(",")) {
                address = address.trim();
                if (address.length() > 0) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "MmsHeader type: " + mmsType + " from: " + from + " to: " + to + " cc: " + cc + " bcc: " + bcc
                + " transactionId: " + transactionId + " location: " + contentLocation;
    }
}
