/*
 * Serializable contact record whose identity is its mobile number: equals and hashCode read only
 * mobileNumber, so two entries with the same number but different names collide in sets and maps.
 * First and last names come from splitting displayName at its first space, and a contact judged
 * unnamed yields empty names. Fields are public and mutable; state starts as STATE_PENDING and
 * photoId as -1.
 */
package com.valdetec.dto;

import com.valdetec.util.INamed;
import com.valdetec.util.StringUtil;

import java.io.Serializable;

public class Contact implements INamed, Serializable {
    
	private static final long serialVersionUID = 1234L;

	/**
	 * Positions in the split display name, passed to getName.
	 */
	private static final int FIRST_NAME = 0;
	private static final int LAST_NAME = 1;
	
    public static final String MOBILE_NUMBER_FORMAT = "###-###-####";

    public static final int STATE_NORMAL = 0;
    public static final int STATE_PENDING = 1;

    public int id;
    public String mobileNumber;
    public String displayName;
    public String formattedDisplayName;
    public long zwId;
    public String address;
    public long lastUpdated;
    public int groupId;
    public int photoId = -1;
    public int state = STATE_PENDING;
    public long localId;
    public String email;
    public int phoneType;

    public static final class State {
	    public static final int LOCAL_ADD = 1;
	    public static final int LOCAL_DELETE = 2;
	    public static final int SYNCED = 3;
	}

    public Contact() {
    }
    
    public Contact(int id, String mobileNumber, String displayName, long zwId, String address,
                   long lastUpdated, int groupId, int photoId, long localId, int phoneType) {
        super();
        this.id = id;
        this.mobileNumber = mobileNumber;
        this.displayName = displayName;
        this.zwId = zwId;
        this.address = address;
        this.lastUpdated = lastUpdated;
        this.groupId = groupId;
        this.photoId = photoId;
        this.localId = localId;
        this.phoneType = phoneType;
    }

	public Contact(String mobileNumber, String displayName) {
		// The address is the raw number prefixed with "ptn:/"; every other field keeps its
		// default.
		this.address = "ptn:/" + mobileNumber;
		this.mobileNumber = mobileNumber;
		this.displayName = displayName;
	}
	
	/**
	 * True when displayName is null, blank or exactly "Unnamed", or mobileNumber is null;
	 * otherwise true only when both strings clean to the same value through
	 * StringUtil.safeCleanMobileNumber, so a display name that is just the number counts as
	 * unnamed.
	 */
	public boolean isContactUnnamed() {
		return (displayName != null && !displayName.equals("Unnamed") && mobileNumber != null && displayName.trim().length() != 0) ? 
			    StringUtil.safeCleanMobileNumber(mobileNumber).equals(StringUtil.safeCleanMobileNumber(displayName)) : true;
	}

	@Override
	public String toString() {
		return "Contact [id=" + id + ", mobileNumber=" + mobileNumber + ", displayName="
				+ displayName + ", zwId=" + zwId + ", address=" + address + ", lastUpdated="
				+ lastUpdated + ", groupId=" + groupId
				+ ", photoId=" + photoId + ", localId=" + localId + ", phoneType=" + phoneType + "]";
	}
    
    /**
     * A groupId of 0 or below means no group.
     */
    public boolean isGroupMember() {
        return groupId > 0;
    }

	@Override
	public String getFirstName() {
		return getName(Contact.FIRST_NAME);
	}

	@Override
	public String getLastName() {
		return getName(Contact.LAST_NAME);
	}

	/**
	 * Splits at the first space only: "Ana Maria Lopez" gives first name "Ana" and last name
	 * "Maria Lopez", while a single word gives an empty last name.
	 */
	private String getName(int position) {
		if (isContactUnnamed()) {
			return "";
		} else if (displayName == null || displayName.length() < 1) {
			return "";
		} else {
			String[] names = displayName.split(" ", 2);
			return names.length > position ? names[position] : "";
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && this.getClass() == obj.getClass()) {
			// A null number is equal only to another null number.
			return ((Contact) obj).mobileNumber == null ? this.mobileNumber == null : ((Contact) obj).mobileNumber.equals(this.mobileNumber);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only mobileNumber feeds the hash, keeping it consistent with equals; a null number
		// hashes to 335.
		int hash = 67;
		hash = 5 * hash + (this.mobileNumber != null ? this.mobileNumber.hashCode() : 0);
		return hash;
	}

	@Override
	public String getMobileNumber() {
		return mobileNumber;
	}
    
}
