/*
 * Formats contact display names and resolves phone numbers to Android contact IDs and lookup keys.
 * Insert and update pass the names through createName, then hand every field to the
 * ContactAccessor singleton. Turning a number into a lookup key takes two queries: the PhoneLookup
 * filter URI gives a contact ID, and the Contacts table gives that ID's lookup key. Each query
 * closes its cursor in a finally block and returns null when nothing matches.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valdetec.util.INamed;
import com.valdetec.util.StringUtil;

public class ContactUtil {

    // Debugging.
    public String TAG = "ContactUtil";

    /**
     * Instance method, unlike updateContact; any exception from saveContact reaches the caller.
     */
    public void insertContact(Context context, String _firstName, String _lastName, String _phoneType, String _phoneNo, String _imageUrl) throws Exception {
        ContactAccessor mContactAccessor = ContactAccessor.getInstance();
        String _mName = createName(_firstName, _lastName, _phoneNo);
        mContactAccessor.saveContact(context, _mName, _firstName, _lastName, _phoneNo, _phoneType, _imageUrl);
    }

    /**
     * Reads the names and mobile number from any INamed, so those objects get the same formatting
     * as raw strings.
     */
    public static String createName(INamed namedContact) {
        String firstName = namedContact.getFirstName();
        String lastName = namedContact.getLastName();
        String phoneNo = namedContact.getMobileNumber();
        return createName(firstName, lastName, phoneNo);
    }

    /**
     * Creates a Formatted Name for the Contact.
     * <p/>
     * It usually returns First and Last IE: John Doe.   In the case where
     * there is no first or last name, it will format the phone number in
     * the usual way.
     *
     * @param _firstName first name
     * @param _lastName  last name
     * @param _phoneNo   phone number
     * @return the formatted name of the contact or number
     */
    public static String createName(String _firstName, String _lastName, String _phoneNo) {
        // The placeholders "NOFIRSTNAME" and "NOLASTNAME" count as empty; a null first or last
        // name throws NullPointerException here.
        if (_firstName.equals("NOFIRSTNAME"))
            _firstName = "";
        if (_lastName.equals("NOLASTNAME"))
            _lastName = "";
        String _mName = _firstName + " " + _lastName;
        // Falls back to the number only when both names are blank: "1234567890" becomes
        // "123-456-7890" and "12345" becomes "123-45", while "1234" and any number starting with
        // "+" stay as given.
        if (_mName.trim().equals("")) {
            if (!_phoneNo.startsWith("+"))
                if (_phoneNo.length() > 7)
                    _mName = _phoneNo.substring(0, 3) + "-" + _phoneNo.substring(3, 6) + "-" + _phoneNo.substring(6);
                else if (_phoneNo.length() > 4)
                    _mName = _phoneNo.substring(0, 3) + "-" + _phoneNo.substring(3);
                else
                    _mName = _phoneNo;
            else
                _mName = _phoneNo;
        }
        // Trimming drops the joining space when one name is missing, so ("John", "NOLASTNAME")
        // yields "John".
        return _mName.trim();
    }

    public static void updateContact(Context context, String _firstName, String _lastName, String _phoneType, String _phoneNo, String _imageUrl) {

        ContactAccessor mContactAccessor = ContactAccessor.getInstance();
        String _mName = createName(_firstName, _lastName, _phoneNo);
        mContactAccessor.updateContact(context, _mName, _firstName, _lastName, _phoneNo, _phoneType, _imageUrl);

    }

    public static Integer getContactIDByMobileNumber(ContentResolver resolver, String mobileNumber) {
        Cursor c = null;

        try {
            // Uri.withAppendedPath treats the segment as already encoded, so the cleaned number is
            // URL-encoded first and then appended as the path segment the PhoneLookup filter URI
            // expects.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(StringUtil.safeCleanMobileNumber(mobileNumber)));

            c = resolver.query(contactUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

            // Only the first match is used, and its PhoneLookup _ID is the contact's ID; the
            // finally block still closes the cursor after this return.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public static String getContactLookupKeyByMobileNumber(ContentResolver resolver, String mobileNumber){
        Integer contactID = getContactIDByMobileNumber(resolver,mobileNumber);
        // A number with no matching contact yields null without running the second query.
        return contactID == null? null : getContactLookupKeyByContactID(resolver,contactID);
    }

    public static String getContactLookupKeyByContactID(ContentResolver resolver, int contactID) {
        Cursor c = null;

        try {

            // The ID goes in as a bound selection argument, not concatenated into the selection.
            c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                    ContactsContract.Contacts._ID+"=?",new String[] {"" + contactID}, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }
}
