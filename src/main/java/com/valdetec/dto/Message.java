/*
 * Immutable message record used for display, sorting and matching. The type is a short string code
 * that getMessageTypeEnum maps to int constants, and a null or empty code counts as outgoing.
 * Identity rests on id: messages with a non-negative id are equal when ids match, while
 * negative-id ones, such as those from the no-arg constructor, are equal only to themselves.
 * compareTo orders by id when both ids are positive and otherwise by group, address, contact,
 * creation time and number.
 */
package com.valdetec.dto;

import com.valdetec.util.StringUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class Message implements Serializable, Comparable<Message> {
	private static final long serialVersionUID = -7904638497875509814L;

	public static final String MESSAGE_TYPE_SYSTEM = "SY";
	public static final String MESSAGE_TYPE_IN = "MO";
	public static final String MESSAGE_TYPE_OUT = "ZO";

    public static final int MESSAGE_TYPE_MO = 4;
    public static final int MESSAGE_TYPE_SYS = 5;
    public static final int MESSAGE_TYPE_ERROR = 6;
    public static final int MESSAGE_TYPE_ZO = 3;
	
	/**
	 * Public and mutable, defaulting to "body"; read here only through getComparatorKey.
	 */
	public String comparatorKey = "body";

	private final int id;
	private final long contactId;
	private final String mobileNumber;
	private final String address;
	private final String destinationAddress;
	private final String sourceAddress;
	private final String body;
	private final String uuid;
	private final String fromName;
	private final String advertisement;
	private final String messageType;
	private final long dateCreated;
	private final long lastUpdated;
	private final int groupId;
	private final long zwId;
	private final int deliveryStatus;
	
	private final boolean expectsSmsMatch;
	private final boolean expectsCloudMatch;
	private final boolean smsMatched;
	private final boolean cloudMatched;
	
	public static void checkConstraints(Message message) {
	}
	
	Message() {
		// Gives id -1, null message type and both timestamps set to now, so each instance is equal
		// only to itself and counts as outgoing; both match expectations are true and both matched
		// flags false.
		this(-1, 0, 0, null, null, null, null, null, null, null, null, null, false, 0, null, null, System.currentTimeMillis(), System.currentTimeMillis(), 0, 0, null, null, false, null, 0, false, true, true, false, false);
	}

	public Message(int id, long contactId, long deviceId, String mobileNumber, String address, String destinationAddress, String sourceAddress, String direction, String body, String uuid, String fromName, String advertisement, boolean isRead,
				   int statusCode, String statusDesc, String messageType, long dateCreated, long lastUpdated, int groupId, long zwId, String firstName, String lastName, boolean hasAttachments, List<Attachment> attachments, int deliveryStatus, boolean visible,
				   boolean expectsSmsMatch, boolean expectsCloudMatch, boolean smsMatched, boolean cloudMatched) {
		this.id = id;
		this.contactId = contactId;
		this.mobileNumber = mobileNumber;
		this.address = address;
		this.destinationAddress = destinationAddress;
		this.sourceAddress = sourceAddress;
		this.body = body;
		this.uuid = uuid;
		this.fromName = fromName;
		this.advertisement = advertisement;
		this.messageType = messageType;
		this.dateCreated = dateCreated;
		this.lastUpdated = lastUpdated;
		this.groupId = groupId;
		this.zwId = zwId;
		this.deliveryStatus = deliveryStatus;
		
		this.expectsSmsMatch = expectsSmsMatch;
		this.expectsCloudMatch = expectsCloudMatch;
		this.smsMatched = smsMatched;
		this.cloudMatched = cloudMatched;
	}
	
	/**
	 * A null or empty type counts as outgoing; otherwise only the code "ZO", in any case, does.
	 */
	public boolean isZo(){
		return StringUtil.isNullOrEmpty(messageType) || messageType.equalsIgnoreCase(MESSAGE_TYPE_OUT);
	}
	
	@Deprecated
	public boolean isZo(String myMobileNumber){
		if (mobileNumber != null)
		    return myMobileNumber.equals(mobileNumber);
		else
		    return address != null && myMobileNumber != null ? address.contains(myMobileNumber) : false;
	}
	
	/**
	 * Maps "MO" to 4, codes starting with "SY" to 5, "ERROR" to 6, and everything else, including
	 * null or empty, to 3, each test as judged by StringUtil; so "SYS_NOTICE" gives 5 and "XYZ"
	 * gives 3.
	 */
	public static int getMessageTypeEnum(String messageType){
	    int msgType = MESSAGE_TYPE_ZO; //default
	    if (!StringUtil.isNullOrEmpty(messageType)){
	        if (StringUtil.equalsIgnoreCase(messageType, MESSAGE_TYPE_IN))
	            msgType = MESSAGE_TYPE_MO;
	        else if (StringUtil.startsWith(messageType, MESSAGE_TYPE_SYSTEM))
	            msgType = MESSAGE_TYPE_SYS;
	        else if (StringUtil.equalsIgnoreCase(messageType, "ERROR"))
	            msgType = MESSAGE_TYPE_ERROR;
       }
	    return msgType;
	}
	
	public String getMobileNumber()
	{
		return mobileNumber;
	}
	
	@Override
	public int compareTo(Message another) {
        // Positive ids on both sides give plain id order; if either id is 0 or negative the field
        // chain below is used, each later field only breaking ties left by the earlier ones.
        if (another.id > 0 && this.id > 0) {
            return new CompareToBuilder().append(this.id, another.id).toComparison();
		}
        return new CompareToBuilder().append(
        		this.groupId, another.groupId).append(
            	this.address, another.address).append(
            	this.contactId, another.contactId).append(
            	this.dateCreated, another.dateCreated).append(
            	this.mobileNumber, another.mobileNumber).toComparison();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		// A negative id falls back to reference identity.
		if (this.id < 0)
			return this == other;
		else
			return this.id == other.id;
	}

	@Override
	public int hashCode() {
		// Negative-id messages hash by body when they have one, otherwise the id is the hash;
		// equal messages always share an id and therefore a hash.
		if (this.id < 0 && this.body != null)
			return this.body.hashCode();
		return this.id;
	}
	
	/**
	 * Compares the mapped type, so isType(MESSAGE_TYPE_ZO) is also true for a null or unrecognised
	 * code.
	 */
	public boolean isType(int type){
		int msgTypeEnum = getMessageTypeEnum(this.messageType);
		return msgTypeEnum == type;
	}
	
	@Override
	public String toString() {
		String shortBody;
		if (body != null) {
			// Bodies longer than six characters are cut to their first five: "Hello world" shows
			// as "Hello", while a six-character body is shown whole.
			if (body.length() > 6) {
				shortBody = body.substring(0,5);
			} else {
				shortBody = body;
			}
		} else {
			shortBody = body;
		}
		return String.format(
			"{class:Message, id:%d, zwId:%d, type:%s, cloudMatch:%b, smsMatch:%b, body:%s}"
			, id, zwId, messageType, cloudMatched, smsMatched, shortBody
		);
	}

	public int getId() {
		return id;
	}
	
	public long getContactId() {
		return contactId;
	}

	public String getAddress() {
		return address;
	}
	
	public String getDestinationAddress() {
		return destinationAddress;
	}
	
	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getBody() {
		return body;
	}

	public String getUuid() {
		return uuid;
	}

	public String getFromName() {
		return fromName;
	}

	public String getAdvertisement() {
		return advertisement;
	}

	public String getMessageType() {
		return messageType;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	public boolean isExpectsSmsMatch() {
		return expectsSmsMatch;
	}

	public boolean isExpectsCloudMatch() {
		return expectsCloudMatch;
	}

	public boolean isSmsMatched() {
		return smsMatched;
	}

	public boolean isCloudMatched() {
		return cloudMatched;
	}

	public String getComparatorKey() {
		return comparatorKey;
	}
}
