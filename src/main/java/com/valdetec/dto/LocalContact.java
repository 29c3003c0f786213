/*
 * Immutable holder of one contact's id, first and last name, picture bytes and mobile number.
 */
package com.valdetec.dto;

public class LocalContact {

    private final int id;
    private final String firstName;
    private final String lastName;
    private final byte[] picture;
    private final String mobileNumber;


    public LocalContact(int id, String firstName, String lastName, byte[] picture,
	                    String mobileNumber) {
		super();
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		// A null picture becomes an empty array, so getPicture never returns null; a given array
		// is stored as is, without copying.
		if (picture != null) {
		    this.picture = picture;
		} else {
		    this.picture = new byte[0];
		}
		this.mobileNumber = mobileNumber;
	}

	public int getID() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public byte[] getPicture() {
		return picture;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

}
