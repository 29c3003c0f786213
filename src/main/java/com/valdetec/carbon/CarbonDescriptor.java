/*
 * Holds one message event: an action, a list of tags, handset and message text fields, MMS
 * resources and contacts. Direction, read, deleted and done state are not stored as fields but are
 * worked out on each call from the tag list through CarbonUtil, so changing the list returned by
 * getCarbonTags changes them. Every constructor chains to the no-argument one, so each new
 * descriptor gets empty lists, the current time and a user agent of "android".
 * equals(CarbonDescriptor) compares the derived flags, the action, selected text fields and the
 * contacts.
 */
package com.valdetec.carbon;

import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.contact.ContactInfo;
import com.valdetec.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarbonDescriptor implements Serializable {
    
    private static final long serialVersionUID = 5817340379781728748L;

    CarbonAction action;

    /**
     * CarbonDescriptorUtil fills either source or destination from the friend handset, according
     * to direction, and leaves the other null.
     */
    String sourceHandset;
    String destinationHandset;
    String subscriberHandset;
    String friendHandset;
    String body;

    String handsetInfo;
    String errorReason;
    String resetState;

    String handsetKey;
    String subscriberSession;
    String type;
    String url;
    String cc;
    String bcc;
    String subject;
    String timestamp;
    String userAgent;

    String originalMessage;

    List<MmsResource> resources;
    List<CarbonTag> carbonTags;
    List<ContactInfo> contacts;
    String deviceCarbonVersion;

    /**
     * Starts with empty, growable lists so the tag checks and the contacts loop in equals have a
     * list to work on.
     */
    public CarbonDescriptor() {
        carbonTags = new ArrayList<CarbonTag>();
        resources = new ArrayList<MmsResource>();
        contacts = new ArrayList<ContactInfo>();

        // Creation time in epoch milliseconds as a decimal string; CarbonDescriptorUtil overwrites
        // it with a value supplied by the caller.
        this.timestamp = String.valueOf(System.currentTimeMillis());
        this.userAgent = "android";
    }

    public CarbonDescriptor(CarbonAction action) {
        this();
        this.action = action;
    }

    public CarbonDescriptor(CarbonAction action, List<CarbonTag> carbonTags) {
        this(action);
        // Copies the tags into a new ArrayList, so later changes to the caller's list do not reach
        // this descriptor, and a fixed-size list such as one from Arrays.asList becomes growable.
        this.carbonTags = new ArrayList<CarbonTag>(carbonTags);
    }

    public CarbonDescriptor(CarbonDescriptor carbonDescriptor) {
        // Copies only the action and the tags; every other field starts over from the no-argument
        // defaults, including a fresh timestamp and a null body.
        this(carbonDescriptor.action, carbonDescriptor.carbonTags);
    }

    @Override
    public String toString() {
        String items = StringUtil.join("Body:", getBody(),
                " Direction: ", getDirection().toString(),
                " Action: ", getAction().toString(),
                " Read: ", isRead(),
                " Deleted: ", isDeleted());
        // The Done part is appended only when the tags contain DONE.
        if (getDoneTag()!=null) {
            items = StringUtil.join(items, " Done: ", getDoneTag().toString());
        }

        return items;
    }

    public CarbonTag getDirection() {
        // A tag list without INCOMING, including an empty one, yields OUTGOING, so a descriptor
        // with no direction tag reports OUTGOING.
        return CarbonUtil.isIncoming(carbonTags) ? CarbonTag.INCOMING : CarbonTag.OUTGOING;
    }

    public CarbonAction getAction() {
        return action;
    }

    public void setAction(CarbonAction action) {
        this.action = action;
    }

    public boolean isRead() {
        // Only an explicit READ tag counts. A list with neither READ nor UNREAD gives false here,
        // while getReadTag returns null for it.
        return CarbonUtil.isRead(carbonTags);
    }

    public boolean isDeleted() {
        return CarbonUtil.isDeleted(carbonTags);
    }

    public String getSourceHandset() {
        return sourceHandset;
    }

    public void setSourceHandset(String sourceHandset) {
        this.sourceHandset = sourceHandset;
    }

    public String getDestinationHandset() {
        return destinationHandset;
    }

    public void setDestinationHandset(String destinationHandset) {
        this.destinationHandset = destinationHandset;
    }

    public String getSubscriberHandset() {
        return subscriberHandset;
    }

    public void setSubscriberHandset(String subscriberHandset) {
        this.subscriberHandset = subscriberHandset;
    }

    public String getFriendHandset() {
        return friendHandset;
    }

    public void setFriendHandset(String friendHandset) {
        this.friendHandset = friendHandset;
    }

    public String getHandsetKey() {
        return handsetKey;
    }

    public void setHandsetKey(String handsetKey) {
        this.handsetKey = handsetKey;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<CarbonTag> getCarbonTags() {
        // Returns the live list, so adding or removing tags through it changes what direction,
        // read, deleted and done report.
        return carbonTags;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
    }

    public CarbonTag getDoneTag() {
        // Returns null rather than a negative tag when DONE is absent, which is what toString
        // checks for.
        return CarbonUtil.isDone(carbonTags) ? CarbonTag.DONE :  null;
    }

    public CarbonTag getDeletedTag() {
        // DELETED takes precedence when both DELETED and UNDELETED are present; the result is null
        // when neither is.
        return CarbonUtil.isDeleted(carbonTags) ? CarbonTag.DELETED :
                CarbonUtil.isUndeleted(carbonTags) ? CarbonTag.UNDELETED : null;
    }

    public CarbonTag getReadTag() {
        // Uses the same precedence as getDeletedTag: READ wins over UNREAD, and the result is null
        // when neither tag is present.
        return CarbonUtil.isRead(carbonTags) ? CarbonTag.READ :
                CarbonUtil.isUnread(carbonTags) ? CarbonTag.UNREAD : null;
    }
    
    public String getSubscriberSession() {
        return subscriberSession;
    }
    
    public void setSubscriberSession(String sessionKey) {
        this.subscriberSession = sessionKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getDeviceCarbonVersion() {
        return deviceCarbonVersion;
    }

    public void setDeviceCarbonVersion(String deviceCarbonVersion) {
        this.deviceCarbonVersion = deviceCarbonVersion;
    }

    public String getHandsetInfo() {
        return handsetInfo;
    }

    public void setHandsetInfo(String handsetInfo) {
        this.handsetInfo = handsetInfo;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getResetState() {
        return resetState;
    }

    public void setResetState(String resetState) {
        this.resetState = resetState;
    }

    public List<MmsResource> getResources() {
        return resources;
    }

    public void setResources(List<MmsResource> resources) {
        // Stores the given list itself, so null replaces the empty default.
        this.resources = resources;
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactInfo> contacts) {
        // Stores the caller's list itself. If either side's list is null, equals skips the contact
        // comparison entirely.
        this.contacts = contacts;
    }

    public boolean equals(CarbonDescriptor otherCarbonDescriptor) {
        // Matches on derived direction, action, read and deleted flags, and through
        // StringUtil.equalsIgnoreCase on body, both handsets, device version, handset info, error
        // reason and reset state. Timestamp, session, key, friend, subject, cc, bcc and resources
        // are not compared.
        boolean result = otherCarbonDescriptor.getDirection() == this.getDirection() &&
                otherCarbonDescriptor.getAction() == this.getAction() &&
                otherCarbonDescriptor.isDeleted() == this.isDeleted() &&
                otherCarbonDescriptor.isRead() == this.isRead() &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getBody(), this.getBody()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getDestinationHandset(), this.getDestinationHandset()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getSourceHandset(), this.getSourceHandset()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getDeviceCarbonVersion(), this.getDeviceCarbonVersion()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getHandsetInfo(), this.getHandsetInfo()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getErrorReason(), this.getErrorReason()) &&
                StringUtil.equalsIgnoreCase(otherCarbonDescriptor.getResetState(), this.getResetState());


        // Contacts are checked only after every other field matches, and only when both lists are
        // non-null.
        if (result) {
            if (this.getContacts() != null && otherCarbonDescriptor.getContacts() != null) {
                // Lists of different size never match. Lists of equal size are compared position
                // by position, so [a, b] and [b, a] differ.
                if (this.getContacts().size() == otherCarbonDescriptor.getContacts().size()) {
                    for (int i=0; i<this.getContacts().size(); i++) {
                        ContactInfo originalContact = this.getContacts().get(i);
                        ContactInfo descriptorContact = otherCarbonDescriptor.getContacts().get(i);
                        // A null entry matches only a null entry at the same index; otherwise
                        // ContactInfo.equals decides.
                        if (originalContact == null ? descriptorContact != null : !originalContact.equals(descriptorContact)) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }
}
