/*
 * Converts a string into a ContactInfo and back; restoring joins the first and last name with one
 * space.
 */
package com.valdetec.contact;

import com.valdetec.concurrency.RestorableConverter;

public class FirstLastNameContactInfoConverter implements RestorableConverter<String, ContactInfo> {

    @Override
    public ContactInfo convert(String input) {
        return new ContactInfo(input);
    }

    @Override
    public String restore(ContactInfo contactInfo) {
        // A null ContactInfo restores to null, and a null last name is left out rather than
        // appended.
        return contactInfo == null
                ? null :
                contactInfo.firstName + (contactInfo.lastName != null ? " " + contactInfo.lastName : "");
    }
}
