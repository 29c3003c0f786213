/*
 * Serializable value object holding a first name, last name and mobile number in public fields.
 * equals(Object) and hashCode both use all three fields, so equal objects hash alike.
 */
package com.valdetec.contact;

import com.valdetec.util.INamed;
import com.valdetec.util.StringUtil;

import java.io.Serializable;

public class ContactInfo implements INamed, Serializable {

    public String firstName;
    public String lastName;
    public String mobileNumber;


    public ContactInfo() {

    }

    public ContactInfo(String firstName) {
        this.firstName = firstName;
    }

    public ContactInfo(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public ContactInfo(String firstName, String lastName, String mobileNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobileNumber;
    }

    /**
     * An overload, not an override, so it is chosen only when the argument's static type is
     * ContactInfo. It compares fields through StringUtil.equals, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(ContactInfo contactInfo) {
        return (StringUtil.equals(firstName, contactInfo.firstName) &&
                StringUtil.equals(lastName, contactInfo.lastName) &&
                StringUtil.equals(mobileNumber, contactInfo.mobileNumber));

    }

    /**
     * Unset fields print as "null", so new ContactInfo("Ann") gives "Ann null null".
     */
    public String toString() {
        return getFirstName() + " " + getLastName() + " " + getMobileNumber();
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactInfo)) return false;

        ContactInfo that = (ContactInfo) o;

        // Each field is compared null-safely: two nulls match, but a null and a value do not.
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null) return false;
        if (mobileNumber != null ? !mobileNumber.equals(that.mobileNumber) : that.mobileNumber != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31. A null field adds 0, which matches
        // the null handling in equals.
        int result = firstName != null ? firstName.hashCode() : 0;
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (mobileNumber != null ? mobileNumber.hashCode() : 0);
        return result;
    }
}
