/*
 * Loads a ContactInfo for an Android contact ID. query reads the contact's display name and phone
 * flag from the Contacts table. If the contact has a number, it reads the first row of the Phone
 * table for that contact. The result holds the display name as firstName and the cleaned number.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalSmsContactInfoProviderById implements ResourceLoader<Integer, ContactInfo> {

    private ContentResolver resolver;

    public LocalSmsContactInfoProviderById(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public boolean search(Integer contactId) throws Exception {
        return query(contactId) != null;
    }

    @Override
    public ContactInfo query(Integer contactId) throws Exception {
        ContactInfo returnVal;

        // The ID is concatenated into the selection, and only the first matching row is read
        // below.
        Cursor cursor = resolver.query(
                Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER},
                Contacts._ID+"="+contactId,
                null, null
        );

        if (cursor.moveToNext()) {
            String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            // HAS_PHONE_NUMBER counts as set when it is "true" or "1"; otherwise the result is
            // null.
            if ( !Boolean.parseBoolean( hasPhone ) && !StringUtil.equalsIgnoreCase( hasPhone, "1" ) ) {
                returnVal = null;
            }
            else {

                // You know it has a number but now query the Phone table for the number
                Cursor phones = resolver.query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.CONTACT_ID + " = " + contact_id,
                        null, null);

                if (phones.moveToNext()) {
                    // DATA1 is the phone number column; when the contact has several numbers, only
                    // the first row is used.
                    String phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA1));

                    returnVal = new ContactInfo();
                    returnVal.firstName = name;
                    returnVal.mobileNumber = phoneNumber;

                } else {
                    returnVal = null;
                }

                phones.close();

            }
        } else {
            returnVal = null;
        }

        cursor.close();

        if (returnVal != null) {
            // Cleaning runs once, after both cursors are closed, and only for a found contact.
            returnVal.mobileNumber = StringUtil.safeCleanMobileNumber(returnVal.mobileNumber);
        }

        return returnVal;
    }

    @Override
    public List<ContactInfo> queryAll(List<Integer> keys) throws Exception {
        List<ContactInfo>returnVals = new ArrayList<ContactInfo>();

        for (Integer key : keys) {
            // One entry per ID in order, with null for IDs that have no contact or no number.
            returnVals.add(query(key));
        }

        return returnVals;
    }
}
