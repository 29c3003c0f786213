/*
 * Holds one SMS or MMS signature record: handset key, the other party's handset, body, date,
 * direction, read flag, and message and thread ids. For synchronization, two records are compared
 * and merged only through the read flag. The nested column class names the carbon_signatures
 * table, its content and count URIs, and a projection with a fixed column order.
 */
package com.valdetec.devicecarbon.signatures;

import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data model object for CarbonSignatures. sms/MMS kinds of.
 * 
 * This is meant to be a self-managed object. So that equals() is not overwritten. 
 * 
 */
public class CarbonSignature {
	
    /**
     * isSms and isMms compare against these case-insensitively, so a type of "SMS" also counts as
     * SMS.
     */
    public static final String SMS_TYPE = "sms";
    public static final String MMS_TYPE = "mms";
    
	/**
	 * Values of the read field; getReadValue gives their text form, "1" or "0".
	 */
	public static final int NOT_READ = 0;
	public static final int READ = 1;
	
	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;
	
	public int id;
	public String handsetKey;
	public String type;
	public long date;
	public int read;
	public String body;
	public String friendHandset;
	public int direction;
	public int messageId;
	public long threadId;
	
	public CarbonSignature() {
		
	}
	
	/**
	 * Compares only the read flag: two signatures with different bodies that both have read 1
	 * count as equal, and a null argument gives false.
	 */
	public boolean equalsForCarbonSynchronization(CarbonSignature carbonSignature) {
		return carbonSignature != null && carbonSignature.read == this.read;
	}
	
	/**
	 * A read value other than 0 or 1 makes both isUnread and isRead return false.
	 */
	public boolean isUnread() {
		return this.read == NOT_READ;
	}
	
	public boolean isRead() {
		return this.read == READ;
	}
	
	public boolean isSms() {
		return StringUtil.equalsIgnoreCase(type, SMS_TYPE);
	}
	
	public boolean isMms() {
		return StringUtil.equalsIgnoreCase(type, MMS_TYPE);
	}
	
	/**
	 * Null or empty handset and body fields are left out, while messageId, read, type and
	 * direction always appear. A new object with only handsetKey "a" set prints
	 * (CarbonSignature:{handsetKey:a, messageId:0, read:0, type:null, direction:0}).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(CarbonSignature:{");
		if (!StringUtil.isNullOrEmpty(friendHandset)) {
			sb.append(String.format("friendHandset:%s, ", friendHandset));
		}
		if (!StringUtil.isNullOrEmpty(handsetKey)) {
			sb.append(String.format("handsetKey:%s, ", handsetKey));
		}
		if (!StringUtil.isNullOrEmpty(body)) {
			sb.append(String.format("body:%s, ", body));
		}
		
		sb.append(String.format("messageId:%d, read:%d, type:%s, direction:%d})", messageId, read, type, direction));
		return sb.toString();
	}
	
	/**
	 * Copies only the read flag, the same field equalsForCarbonSynchronization compares; a null
	 * argument throws NullPointerException.
	 */
	public void copyValuesFrom(CarbonSignature local) {
		this.read = local.read;
	}
	
	public static String getReadValue(boolean read){
		return (read) ? String.valueOf(READ) : String.valueOf(NOT_READ);
	}
	
	/*****************************
	 * 		Getters & setters
	 ****************************/
	public String getHandsetKey() {
		return handsetKey;
	}

	public void setHandsetKey(String handsetKey) {
		this.handsetKey = handsetKey;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getFriendHandset() {
		return friendHandset;
	}

	public void setFriendHandset(String friendHandset) {
		this.friendHandset = friendHandset;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	/*****************************
	 * 		DB Columns
	 ****************************/
	public static class CarbonSignatureColumns implements BaseColumns {
		/**
		 * Column names in carbon_signatures; note that the message id column is msg_id.
		 */
		public static final String HANDSET_KEY = "handset_key";
		public static final String TYPE = "type";
		public static final String MESSAGE_ID = "msg_id";
		public static final String THREAD_ID = "thread_id";
		public static final String DATE = "date";
		public static final String FRIEND_HANDSET = "friend_handset";
		public static final String DIRECTION = "direction";
		public static final String READ = "read";
		public static final String BODY = "body";
		
		/**
		 * The canonical class name of CarbonSignatureContentProvider is the authority, so the URIs
		 * below and the provider's URI matcher share one value.
		 */
		public static final String AUTHORITY = CarbonSignatureContentProvider.class.getCanonicalName();
		public static final String TABLE = "carbon_signatures";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zipgroups.carbon_signatures";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		public static final Uri COUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE + "/count");
		
		/**
		 * Must stay above PROJECTION_ARRAY, because static fields are initialized in text order
		 * and the array is built from this map.
		 */
		public static final Map<String, String> PROJECTION_MAP = getProjectionMap(); 
		/**
		 * Keys equal values, so the array holds the ten column names in insertion order: _id,
		 * handset_key, type, msg_id, thread_id, read, friend_handset, body, date, direction.
		 */
		public static final String[] PROJECTION_ARRAY = PROJECTION_MAP.values().toArray(new String[PROJECTION_MAP.values().size()]);
		
		private static Map<String, String> getProjectionMap() {
			Map<String, String> projectionMap = new LinkedHashMap<String, String>(); 
			projectionMap.put(_ID, _ID);
			projectionMap.put(HANDSET_KEY, HANDSET_KEY);
			projectionMap.put(TYPE, TYPE);
			projectionMap.put(MESSAGE_ID, MESSAGE_ID);
			projectionMap.put(THREAD_ID, THREAD_ID);
			projectionMap.put(READ, READ);
			projectionMap.put(FRIEND_HANDSET, FRIEND_HANDSET);
			projectionMap.put(BODY, BODY);
			projectionMap.put(DATE, DATE);
			projectionMap.put(DIRECTION, DIRECTION);
			
			return projectionMap;
		}
	}
	
}
