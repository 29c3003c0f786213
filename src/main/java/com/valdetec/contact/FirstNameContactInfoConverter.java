/*
 * Converts a string into a ContactInfo and back, restoring only the first name.
 */
package com.valdetec.contact;

import com.valdetec.concurrency.RestorableConverter;

public class FirstNameContactInfoConverter implements RestorableConverter<String, ContactInfo> {

    @Override
    public ContactInfo convert(String input) {
        return new ContactInfo(input);
    }

    @Override
    public String restore(ContactInfo contactInfo) {
        // Null restores to null, and any last name is not part of the result.
        return contactInfo == null
                ? null
                : contactInfo.firstName;
    }
}
