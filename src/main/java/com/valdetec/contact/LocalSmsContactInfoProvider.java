/*
 * Resolves a phone number to a ContactInfo from the device contacts. query checks the number and
 * wraps three-digit numbers in '#'. It then appends the encoded number to the PhoneLookup filter
 * URI through MOBILE_LOOKUP_PROVIDER and maps the row with CONTACT_ROW_MAPPER. Both of those are
 * public and static, and LocalSmsContactImageProvider reuses the same lookup.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.NameUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSmsContactInfoProvider implements ContactInfoProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalSmsContactInfoProvider.class);

    private ContentResolver resolver;

    public LocalSmsContactInfoProvider(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public boolean search(String mobileNumber) throws Exception {
        // A found contact means a non-null ContactInfo; exceptions from query propagate.
        return query(mobileNumber) != null;
    }

    @Override
    public ContactInfo query(String mobileNumber) throws Exception {

        ContactInfo returnVal = null;

        try {

        //no number
        if (StringUtil.isNullOrEmpty(mobileNumber)) {
            // A null or empty number returns null without querying.
            LOGGER.error("LOCAL NOT FOUND FOR " + mobileNumber + " returning null");
            return returnVal;
        }

        // three-digit short numbers are wrapped in '#' before the lookup
        if (mobileNumber.length() == 3) {
            // For example, "611" is looked up as "#611#"; Uri.encode then keeps the '#' characters
            // inside the path segment.
            mobileNumber = "#" + mobileNumber + "#";
        }

        returnVal = CursorUtil.mapRow(
                MOBILE_LOOKUP_PROVIDER.getCursor(
                        Uri.encode(mobileNumber),
                        resolver,
                        null,
                        (String[]) null),
                CONTACT_ROW_MAPPER);

        LOGGER.debug("contact from local " + returnVal);

        if (returnVal != null) {
            LOGGER.debug("Contact from local first name " + returnVal.getFirstName());
            LOGGER.debug("Contact from local last name " + returnVal.getLastName());
        }

        } catch (Exception ex) {
            // Query failures are logged and rethrown, so callers still see them.
            LOGGER.error("LOCAL NOT FOUND FOR " + mobileNumber + " trying core app");
            throw ex;
        }

        return returnVal;
    }

    @Override
    public List<ContactInfo> queryAll(List<String> keys) throws Exception {
        // Stops at the first exception; otherwise returns one entry per key in order, with null
        // where nothing matched.
        List<ContactInfo>returnVals = new ArrayList<ContactInfo>();

        for (String key : keys) {
            returnVals.add(query(key));
        }

        return returnVals;
    }

    /**
     * Uses the projection _ID, DISPLAY_NAME and NUMBER with no sort order; callers pass the
     * encoded number as the path segment to append.
     */
    public static final UriAppendingParameterizedCursorProviderBase MOBILE_LOOKUP_PROVIDER =
        new UriAppendingParameterizedCursorProviderBase(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                new String[]{BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER},
                null);

    public static final RowMapper<ContactInfo> CONTACT_ROW_MAPPER = new RowMapper<ContactInfo>() {
        @Override
        public ContactInfo mapRow(Cursor cursor) {
            // NUMBER and DISPLAY_NAME come from the lookup projection, and NameUtil.getContactInfo
            // builds the result from them.
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            String name  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

            return NameUtil.getContactInfo(phone, name);
        }
    };
}
