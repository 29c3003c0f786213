/*
 * Serializable, mutable record of a group conversation: identity, thread and address strings, name
 * and image overrides, member count, and a status that starts at LOCAL_1. Administrator checks
 * clean each supplied number with StringUtil and search for it inside address; the collection and
 * array helpers return true on the first match. equals and hashCode cover most stored fields but
 * leave out type, dnd and dotJoin, so groups differing only there compare equal.
 */
package com.valdetec.dto;

import com.valdetec.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class Group implements Serializable {
	
	private static final long serialVersionUID = 1234L;

	public int id;
	public String thread;
	public String address;
	public String name;
	public String imageLocation;
	public long lastUpdated;
	public boolean admin;
	
	/**
	 * Private so every write goes through setMembersCount, which turns zero or negative counts
	 * into -1.
	 */
	private int membersCount;
	
	public int status = State.LOCAL_1;
	public int type = Type.READ_WRITE;
	public long lastMessageSent;
	
	public boolean nameOverride;
	public int nameContactRowDataID;
	public int nameContactRowDataVersion;
	
	public boolean imageOverride;
	public int imageContactRowDataID;
	public int imageContactRowDataVersion;
	public String groupImageCloudChecksum;
	
	public boolean dnd = false;
	public boolean dotJoin = false;
	
	public static final class Type {
		public static final int READ_WRITE = 1;
		public static final int READ_ONLY = 2;
	}
	
	public static final class State {
		public static final int FAILURE = -1;
		public static final int JUST_STARTED_0 = 0;
		public static final int LOCAL_1 = 1;
		public static final int REMOTE_2 = 2;
		public static final int ADMIN_SAVED_3 = 3;
		public static final int MEMBERS_SAVED_4 = 4;
		public static final int THREADED_5 = 5;
		public static final int ACTIVE_6 = 6;
	}

	/**
	 * Uses whichever of lastUpdated and lastMessageSent is later; values 1000 and 2500 give a Date
	 * 2500 ms after the epoch.
	 */
	public Date getLastActivityTimestamp(){
		return new Date(Math.max(lastUpdated, lastMessageSent));
	}
	
	/**
	 * An empty collection gives false; the loop stops at the first contact whose number matches.
	 */
	public boolean isContactListContainsGroupAdministrator(Collection<Contact> contacts) {
		for(Contact contact : contacts) {
			if(isGroupAdministrator(contact.getMobileNumber())){
				return true;
			}
		}
		return false;
	}
	
	public boolean isMobileNumberListContainsGroupAdministrator(String[] phoneNumbers) {
		for (String number : phoneNumbers) {
			if(isGroupAdministrator(number)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matching is substring containment in address, not comparison with a member list.
	 */
	public boolean isGroupAdministrator(String contactMobileNumber) {
		contactMobileNumber = StringUtil.safeCleanMobileNumber(contactMobileNumber);
		// Returns false when the cleaned number or address is null or empty.
		if (StringUtil.isNullOrEmpty(contactMobileNumber) || StringUtil.isNullOrEmpty(address)) {
			// something went wrong
			return false;
		}
		return this.address.contains(contactMobileNumber);
	}
	
	public int getMembersCount() {
		return this.membersCount;
	}
	
	/**
	 * Zero or negative counts are stored as -1, so setMembersCount(0) makes getMembersCount()
	 * return -1.
	 */
	public void setMembersCount(int members) {
		if (members > 0) {
			this.membersCount = members;
		} else {
			this.membersCount = -1;
		}
	}
	
	/**
	 * True when thread is left unchanged by StringUtil.safeCleanMobileNumber apart from
	 * surrounding spaces; thread must be non-null because it is trimmed directly.
	 */
	public boolean isGroupThreaded(){
		String phoneNumber=StringUtil.safeCleanMobileNumber(this.thread);
		phoneNumber=phoneNumber.trim();
		String thread_number=this.thread;
		thread_number=thread_number.trim();
		return phoneNumber.equals(thread_number);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Group group = (Group) o;

		if (admin != group.admin) return false;
		if (status != group.status) return false;
		if (id != group.id) return false;
		if (imageContactRowDataID != group.imageContactRowDataID) return false;
		if (imageContactRowDataVersion != group.imageContactRowDataVersion) return false;
		if (imageOverride != group.imageOverride) return false;
		if (lastMessageSent != group.lastMessageSent) return false;
		if (lastUpdated != group.lastUpdated) return false;
		if (membersCount != group.membersCount) return false;
		if (nameContactRowDataID != group.nameContactRowDataID) return false;
		if (nameContactRowDataVersion != group.nameContactRowDataVersion) return false;
		if (nameOverride != group.nameOverride) return false;
		if (address != null ? !address.equals(group.address) : group.address != null)
			return false;
		if (groupImageCloudChecksum != null ? !groupImageCloudChecksum.equals(group.groupImageCloudChecksum) : group.groupImageCloudChecksum != null)
			return false;
		if (imageLocation != null ? !imageLocation.equals(group.imageLocation) : group.imageLocation != null)
			return false;
		if (name != null ? !name.equals(group.name) : group.name != null)
			return false;
		if (thread != null ? !thread.equals(group.thread) : group.thread != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + (thread != null ? thread.hashCode() : 0);
		result = 31 * result + (address != null ? address.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (imageLocation != null ? imageLocation.hashCode() : 0);
		// Folds each 64-bit timestamp into an int by XORing its high and low halves.
		result = 31 * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
		result = 31 * result + (admin ? 1 : 0);
		result = 31 * result + membersCount;
		result = 31 * result + status;
		result = 31 * result + (int) (lastMessageSent ^ (lastMessageSent >>> 32));
		result = 31 * result + (nameOverride ? 1 : 0);
		result = 31 * result + nameContactRowDataID;
		result = 31 * result + nameContactRowDataVersion;
		result = 31 * result + (imageOverride ? 1 : 0);
		result = 31 * result + imageContactRowDataID;
		result = 31 * result + imageContactRowDataVersion;
		result = 31 * result + (groupImageCloudChecksum != null ? groupImageCloudChecksum.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Group [id=" + id + ", thread=" + thread + ", address="
				+ address + ", name=" + name + ", imageLocation="
				+ imageLocation + ", lastUpdated=" + lastUpdated + ", admin="
				+ admin + ", membersCount=" + membersCount
				+ ", lastMessageSent=" + lastMessageSent + "]";
	}
    
}
