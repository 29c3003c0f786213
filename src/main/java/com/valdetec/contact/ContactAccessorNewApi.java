/*
 * Saves and updates one contact through ContactsContract by collecting ContentProviderOperations
 * in a list and applying them with a single applyBatch call. saveContact first inserts a local raw
 * contact, then phone, name and optional photo data rows that take its id by back reference.
 * updateContact instead looks up the existing phone row by number, then the name and photo rows of
 * that raw contact, and updates each one by its _id. The sentinel strings NOLASTNAME, NOFIRSTNAME
 * and NOIMAGEURL mark absent values, and getInputStreamFromURL supplies photo bytes over HTTP. Two
 * static helpers read email addresses and a phone number back from the provider.
 */
package com.valdetec.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactAccessorNewApi extends ContactAccessor {

    private static final Logger logger = LoggerFactory.getLogger(ContactAccessorNewApi.class);

    @Override
    public void saveContact(Context context, String _mName, String firstName, String lastName,
                            String phoneNo, String phoneType, String imageUrl) {

        // Create a list of attributes are required
        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

        // This insert must stay at position 0, because each later insert takes RAW_CONTACT_ID from
        // its result. A null account type and name create a local contact that is not tied to a
        // sync account.
        op_list.add(ContentProviderOperation.newInsert(
                RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());

        // Position of the raw contact insert in op_list. When the batch runs,
        // withValueBackReference swaps it for the id that insert returns.
        int index = 0;
        // Phone type mapping: "M", "W" and "H" map to the built-in types. "Valdetec" or "Z", and
        // "Zipgroup", become TYPE_CUSTOM with that word as the label. Any other string becomes
        // TYPE_CUSTOM with the string itself as the label. phoneType must not be null.
        int _mPhoneType = Phone.TYPE_MOBILE;
        // Stays empty unless a custom label is needed, and is never written in that case.
        String _mCustomText = "";
        boolean isNeedCustomLabel = false;
        // Get right phone type
        if (phoneType.equals("M")) {
            _mPhoneType = Phone.TYPE_MOBILE;
        } else if (phoneType.equals("W")) {
            _mPhoneType = Phone.TYPE_WORK;
        } else if (phoneType.equals("H")) {
            _mPhoneType = Phone.TYPE_HOME;
        } else if (phoneType.equals("Valdetec") || phoneType.equals("Z")) {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = "Valdetec";
            isNeedCustomLabel = true;
        } else if (phoneType.equals("Zipgroup")) {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = "Zipgroup";
            isNeedCustomLabel = true;
        } else {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = phoneType;
            isNeedCustomLabel = true;
        }
        // Phone.LABEL is written only for TYPE_CUSTOM. For example, "W" gives a row with TYPE_WORK
        // and no label, while "Office" gives TYPE_CUSTOM labelled "Office".
        if (isNeedCustomLabel) {
            op_list.add(ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phoneNo)
                    .withValue(Phone.LABEL, _mCustomText)
                    .withValue(Phone.TYPE, _mPhoneType).build());
        } else {
            op_list.add(ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phoneNo)
                    .withValue(Phone.TYPE, _mPhoneType).build());
        }
        // Only a last name is stored as family name, otherwise the full display name
        if (!lastName.equals("NOLASTNAME")) {
            // When the first name is "NOFIRSTNAME", _mName is not used at all. For example,
            // lastName "Lee" with firstName "NOFIRSTNAME" stores only the family name Lee.
            if (firstName.equals("NOFIRSTNAME")) {
                op_list.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, lastName)
                        .build());
            } else {
                // With both names present, _mName is stored whole as DISPLAY_NAME rather than as
                // separate given and family names.
                op_list.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, _mName)
                        .build());
            }

        } else {
            // With no last name, _mName goes to DISPLAY_NAME whatever firstName holds.
            op_list.add(ContentProviderOperation
                    .newInsert(
                            Data.CONTENT_URI)
                    .withValueBackReference(
                            Phone.RAW_CONTACT_ID, index)
                    .withValue(Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            StructuredName.DISPLAY_NAME,
                            _mName)
                    .build());

        }
        // Save photo if an image url is given
        if (!imageUrl.equals("NOIMAGEURL")) {
            // A null stream, returned when the download fails, skips both the read loop and the
            // photo row. The contact is still saved, without a photo.
            InputStream is = ContactAccessorNewApi.getInputStreamFromURL(imageUrl);
            // Prepare for DB binary data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // Reads up to 1024 bytes per pass until read returns -1. An IOException during a read
            // ends the loop as if at end of stream, so the bytes read so far are still stored.
            while (is != null) {
                int len = 0;
                try {
                    len = is.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    len = -1;
                }
                if (len < 0) {
                    break;
                }
                baos.write(buffer, 0, len);
            }
            // The photo row is added even when close fails. It carries the whole downloaded image
            // as one byte array.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                op_list.add(ContentProviderOperation
                        .newInsert(
                                ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                index)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Photo.PHOTO,
                                baos.toByteArray()).build());
            }
        }
        // The batch is applied in list order. Failures are printed and rethrown unchecked.
        try {
            // Back references resolve only against results of earlier operations in this same
            // batch, which is why the raw contact insert comes first.
            ContentResolver contentResolver = context.getContentResolver();
            // Build to database
            contentResolver.applyBatch(ContactsContract.AUTHORITY,
                    op_list);
        } catch (OperationApplicationException exp) {
            exp.printStackTrace();
            throw new IllegalStateException("storing contact data failed", exp);
        } catch (RemoteException exp) {
            exp.printStackTrace();
            throw new IllegalStateException("storing contact data failed", exp);
        }
    }

    /**
     * Finds the first phone data row whose DATA1 equals phoneNo. It then updates that row, plus the name
     * row and photo row of the same raw contact. Only the first match is used, even when several
     * contacts share the number.
     */
    @Override
    public void updateContact(Context context, String _mName, String firstName, String lastName, String phoneNo, String phoneType, String imageUrl) {
        // Unlike saveContact, every operation here is an update selected by a row _id read
        // beforehand, so nothing new is inserted.
        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
        ContentResolver contactResolver = context.getContentResolver();
        // Update mobile number
        String dataId = "_id";
        String rowContactId = "raw_contact_id";
        String[] projectionData = new String[] { dataId, rowContactId };
        // Only phone data rows whose DATA1 equals the number can match.
        String selectionPrimaryUpdate = Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?";
        // DATA1 of a phone row holds its number, compared as plain text, so "+1 555 0100" does not
        // match "15550100".
        String[] selectionArgsPrimaryUpdate = new String[] { Phone.CONTENT_ITEM_TYPE, phoneNo };
        Cursor dataCursor = contactResolver.query(Data.CONTENT_URI,
                projectionData, selectionPrimaryUpdate,
                selectionArgsPrimaryUpdate, null);
        // Both stay empty when no phone row matches. The updates below then select by an empty _id
        // and raw_contact_id, and applyBatch runs them without changing any row.
        String _id = "";
        String rawContactId = "";
        try {
            if (dataCursor.moveToFirst()) {
                // Column order follows projectionData: 0 is the data row _id and 1 is its
                // raw_contact_id.
                _id = dataCursor.getString(0);
                rawContactId = dataCursor.getString(1);
            }

        } finally {
            dataCursor.close();
        }
        logger.info("_id = " + _id);
        logger.info("row contact id = " + rawContactId);

        // Update Phone Type
        int _mPhoneType = Phone.TYPE_MOBILE;
        String _mCustomText = "";
        // Get right phone type
        boolean isNeedCustomLabel = false;
        // Uses the same code-to-type mapping as saveContact.
        if (phoneType.equals("M")) {
            _mPhoneType = Phone.TYPE_MOBILE;
        } else if (phoneType.equals("W")) {
            _mPhoneType = Phone.TYPE_WORK;
        } else if (phoneType.equals("H")) {
            _mPhoneType = Phone.TYPE_HOME;
        } else if (phoneType.equals("Valdetec") || phoneType.equals("Z")) {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = "Valdetec";
            isNeedCustomLabel = true;
        } else if (phoneType.equals("Zipgroup")) {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = "Zipgroup";
            isNeedCustomLabel = true;
        } else {
            _mPhoneType = Phone.TYPE_CUSTOM;
            _mCustomText = phoneType;
            isNeedCustomLabel = true;
        }
        // Prepare for generate DB operation
        if (isNeedCustomLabel) {
            op_list.add(ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI).withSelection("_id=?", new String[] { _id })
                    .withValue(Phone.NUMBER, phoneNo)
                    .withValue(Phone.LABEL, _mCustomText)
                    .withValue(Phone.TYPE, _mPhoneType)
                    .build());
        } else {
            op_list.add(ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI).withSelection("_id=?", new String[] { _id })
                    .withValue(Phone.NUMBER, phoneNo)
                    .withValue(Phone.TYPE, _mPhoneType)
                    .build());
        }
        // Get person detail id
        String _detailId = "";
        String detailId = "_id";
        String[] projectionPersonDetail = new String[] { detailId };
        // The MIME type is embedded as a quoted literal while the raw contact id is bound as an
        // argument. Only the first matching name row is used.
        String selectionPersonDetailUpdate = Data.MIMETYPE + " = \""
                + StructuredName.CONTENT_ITEM_TYPE
                + "\" AND raw_contact_id=?";
        String selectionArgsPersonDetailUpdate[] = { rawContactId };

        dataCursor = contactResolver.query(Data.CONTENT_URI,
                projectionPersonDetail, selectionPersonDetailUpdate,
                selectionArgsPersonDetailUpdate, null);
        try {
            if (dataCursor.moveToFirst()) {
                _detailId = dataCursor.getString(0);
            }
        } finally {
            dataCursor.close();
        }
        logger.info("_detailId = " + _detailId);

        // Get photo detail id
        String _photoId = null;

        String photoId = "_id";
        String[] projectionPhotoDetail = new String[] { photoId };
        String selectionPhotoDetailUpdate = Data.MIMETYPE + " = \""
                + Photo.CONTENT_ITEM_TYPE
                + "\" AND raw_contact_id=?";
        String selectionPhotoArgsDetailUpdate[] = { rawContactId };

        dataCursor = contactResolver.query(Data.CONTENT_URI,
                projectionPhotoDetail, selectionPhotoDetailUpdate,
                selectionPhotoArgsDetailUpdate, null);
        if (dataCursor != null) {
            try {
                // The contact may have no photo row yet
                if (dataCursor.moveToFirst()) {
                    _photoId = dataCursor.getString(0);
                }
            } finally {
                dataCursor.close();
            }
        }
        logger.info("_photoId = " + _photoId);
        // Update person details
        if (!lastName.equals("NOLASTNAME")) {
            if (firstName.equals("NOFIRSTNAME")) {
                op_list.add(ContentProviderOperation
                        .newUpdate(Data.CONTENT_URI)
                        .withSelection("_id=?", new String[] { _detailId })
                        .withValue(StructuredName.FAMILY_NAME, lastName)
                        .build());
            } else {
                op_list.add(ContentProviderOperation
                        .newUpdate(Data.CONTENT_URI)
                        .withSelection("_id=?", new String[] { _detailId })
                        .withValue(StructuredName.DISPLAY_NAME, _mName)
                        .build());
            }

        } else {
            op_list.add(ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI)
                    .withSelection("_id=?", new String[] { _detailId })
                    .withValue(StructuredName.DISPLAY_NAME, _mName)
                    .build());
        }
        // The image is downloaded only when a photo row exists and a URL was given. Otherwise the
        // stored photo is left unchanged.
        if (_photoId != null) {
            if (!imageUrl.equals("NOIMAGEURL")) {
                InputStream is = ContactAccessorNewApi.getInputStreamFromURL(imageUrl);
                // Prepare for DB binary data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                // Same read loop as in saveContact: an IOException ends reading and the partial
                // bytes are kept.
                while (is != null) {
                    int len = 0;
                    try {
                        len = is.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        len = -1;
                    }
                    if (len < 0) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Replaces the PHOTO bytes of the existing row found earlier as _photoId.
                    op_list.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection("_id=?", new String[] { _photoId })
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                    baos.toByteArray()).build());
                }
            }
        }
        // Same behavior as the saveContact batch: applied in order, failures printed and rethrown.
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Build to database
            contentResolver.applyBatch(ContactsContract.AUTHORITY,
                    op_list);
            // Logged only when applyBatch returns without throwing.
            logger.info("working ok");
        } catch (OperationApplicationException exp) {
            exp.printStackTrace();
            throw new IllegalStateException("storing contact data failed", exp);
        } catch (RemoteException exp) {
            exp.printStackTrace();
            throw new IllegalStateException("storing contact data failed", exp);
        }
    }

    // getInputStreamFromURL
    public static InputStream getInputStreamFromURL(String src) {
        // Opens a connection to src and returns its response stream. It returns null when any
        // IOException occurs, such as a malformed URL, a failed connect or an HTTP error status.
        // The caller reads and closes the stream.
        InputStream is = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    // get contact email address by person id
    public static ArrayList<String> getContactEmailAddressesById(ContentResolver cr, Long id) {
        // Collects Email DATA1, the address, from each email row whose CONTACT_ID equals id.
        // Returns an empty list when the contact has no emails and null when the query yields no
        // cursor. id must not be null, since toString is called on it.
        ArrayList<String> nameList = new ArrayList<String>();
        Cursor pCur = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id.toString()}, null);
        if (pCur != null) {
            while (pCur.moveToNext()) {
                String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                nameList.add(contactNumber);
            }
            pCur.close();
        } else {
            nameList = null;
        }
        return nameList;
    }

    /**
     * Queries data, which must produce rows with the Contacts _ID and HAS_PHONE_NUMBER columns,
     * and reads the phone rows of each contact that has a phone. Each number overwrites the
     * previous one, so the result is the last number of the last such contact: numbers A then B
     * give B. Returns "" when none is found.
     */
    public static String getContactsContractMobileNumberByURI(ContentResolver cr ,Uri data) {
        String mobileNumber = "";
        String phoneNumber;
        Cursor cur = cr.query(data, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                // HAS_PHONE_NUMBER comes back as text and is parsed, so "1" runs the phone query
                // and "0" skips it.
                if (Integer.parseInt(
                        cur.getString(
                                cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER)
                        )
                ) > 0){
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?",new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        mobileNumber = phoneNumber;
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
        return mobileNumber;
    }
}
