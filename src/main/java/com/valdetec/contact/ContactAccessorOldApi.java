/*
 * Saves and updates a contact through the older android.provider.Contacts People and Phones
 * tables, the implementation ContactAccessor picks for platform levels up to DONUT. saveContact
 * creates a starred person in the My Contacts group and adds one phone row under it. Given an
 * image URL, it also stores a downloaded photo through savePhoto. updateContact finds a person by
 * phone number, rewrites the name and replaces the photo through updatePhoto. Each write is a
 * separate ContentResolver call, with no batch.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactAccessorOldApi extends ContactAccessor {

    private static final Logger logger = LoggerFactory.getLogger(ContactAccessorOldApi.class);

    @Override
    public void saveContact(Context context, String _mName, String firstName, String lastName,
                            String phoneNo, String phoneType, String imageUrl) {
        ContentValues values = new ContentValues();

        values.put(People.NAME, _mName);

        // STARRED set to 1 marks the new person as starred.
        values.put(People.STARRED, Integer.valueOf(1));

        // Returns the new person's URI, or null on failure, in which case nothing else is written.
        Uri personUri = People.createPersonInMyContactsGroup(
                context.getContentResolver(), values);

        if (personUri != null) {
            ContentValues mobileValues = new ContentValues();
            // Phone rows are inserted under the person's phones sub-directory, which ties them to
            // that person.
            Uri mobileUri = Uri.withAppendedPath(personUri,
                    People.Phones.CONTENT_DIRECTORY);
            // Same type-code mapping as the ContactsContract version. LABEL is put only for custom
            // types.
            int _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_MOBILE;
            // Get right phone type
            if (phoneType.equals("M")) {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_MOBILE;
            } else if (phoneType.equals("W")) {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_WORK;
            } else if (phoneType.equals("H")) {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_HOME;
            } else if (phoneType.equals("Valdetec") || phoneType.equals("Z")) {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_CUSTOM;
                mobileValues.put(Phones.LABEL, "Valdetec");
            } else if (phoneType.equals("Zipgroup")) {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_CUSTOM;
                mobileValues.put(Phones.LABEL, "Zipgroup");
            } else {
                _mPhoneType = android.provider.Contacts.PhonesColumns.TYPE_CUSTOM;
                mobileValues.put(Phones.LABEL, phoneType);
            }

            mobileValues.put(People.Phones.TYPE, _mPhoneType);
            mobileValues.put(People.Phones.NUMBER, phoneNo);

            // A failed phone insert is only printed as a stack trace, and the method goes on to
            // the photo.
            if (context.getContentResolver()
                    .insert(mobileUri, mobileValues) == null)
                try {
                    throw new Exception("Failed to insert mobile phone number");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // Save photo if an image url is given
            if (!imageUrl.equals("NOIMAGEURL")) {
                InputStream is = ContactAccessorOldApi.getInputStreamFromURL(imageUrl);
                // The person id is the trailing numeric segment of personUri.
                long _id = ContentUris.parseId(personUri);

                try {
                    if (is != null) {
                        // savePhoto closes the stream itself.
                        this.savePhoto(context, _id, is);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void updateContact(Context context, String _mName, String firstName, String lastName, String phoneNo, String phoneType, String imageUrl) {

        ContentResolver cr = context.getContentResolver();
        ContentValues mobileValues = new ContentValues();
        Cursor phonesCursor = null;

        String[] phonesProjection = new String[]{People._ID,
                People.NAME, People.NUMBER};
        String phonesSelection = People.NUMBER + " = ?";
        String[] phonesSelectionArgs = new String[]{phoneNo};

        // Stays -1 when no person has this number, so the name and photo writes target People/-1.
        long _id = -1;
        phonesCursor = cr.query(People.CONTENT_URI, phonesProjection,
                phonesSelection, phonesSelectionArgs, null);
        try {
            if (phonesCursor.moveToFirst()) {
                // The _ID string is parsed as an int and then widened to long.
                _id = Integer.parseInt((phonesCursor.getString(0)));
            }
        } finally {
            phonesCursor.close();
        }

        if (_id > 0) {
            logger.info("_id = " + _id);
        } else {
            logger.info("_id = " + "Not Found");
        }

        Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, _id);

        mobileValues.clear();
        // Only the NAME column is written by this update.
        mobileValues.put(People.NAME, _mName);

        personUri = ContentUris.withAppendedId(People.CONTENT_URI, _id);
        context.getContentResolver().update(personUri, mobileValues, null, null);

        // Update photo
        if (!imageUrl.equals("NOIMAGEURL")) {
            InputStream is = ContactAccessorOldApi.getInputStreamFromURL(imageUrl);

            try {
                if (is != null) {
                    // updatePhoto reads the stream fully and closes it.
                    this.updatePhoto(context, _id, is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Behaves like the helper in ContactAccessorNewApi: it returns the response stream, or null on
     * any IOException.
     */
    public static InputStream getInputStreamFromURL(String src) {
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

    //Save Photo
    public void savePhoto(Context context, long person, InputStream photoInput)
            throws IOException {

        // Reads the whole stream into memory in 1024-byte chunks, then writes the bytes to the
        // data column of People/<person>/photo. The selection _sync_dirty=0 limits the update to a
        // photo row not flagged for sync, so a flagged row yields zero rows and an error log. A
        // read IOException propagates to the caller after the finally block closes the stream.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = photoInput.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            ContentValues values = new ContentValues();
            values.put("data", baos.toByteArray());
            Uri photoUri = Uri.withAppendedPath(
                    People.CONTENT_URI, person
                            + "/photo");
            ContentResolver resolver = context.getContentResolver();
            int rows = resolver.update(photoUri, values,
                    "_sync_dirty=0", null);
            if (rows > 0) {
                logger.info("savePhoto: updated " + photoUri + " with values " + values);
            } else {
                logger.error("savePhoto: update of " + photoUri + " with values "
                        + values + " affected no rows");
            }
        } finally {
            // Closes the stream on every path, and errors from close are ignored.
            if (photoInput != null) {
                try {
                    photoInput.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void updatePhoto(Context context, long person, InputStream photoInput)
            throws IOException {

        // Same steps as savePhoto, except that no selection is passed, so the photo row is updated
        // whatever its sync flag. The log text still says savePhoto.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = photoInput.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            ContentValues values = new ContentValues();
            values.put("data", baos.toByteArray());
            Uri photoUri = Uri.withAppendedPath(
                    People.CONTENT_URI, person
                            + "/photo");

            ContentResolver resolver = context.getContentResolver();
            int rows = resolver.update(photoUri, values, null, null);
            if (rows > 0) {
                logger.info("savePhoto: updated " + photoUri + " with values " + values);
            } else {
                logger.error("savePhoto: update of " + photoUri + " with values "
                        + values + " affected no rows");
            }
        } finally {
            if (photoInput != null) {
                try {
                    photoInput.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
