package com.valdetec.android.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.valdetec.api.dto.Contact;
import com.valdetec.util.StringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs contacts with the Android Contacts db.
 */
public class ContactManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactManager.class);

    // The max size for the batch operation API
    private static final int MAX_BATCH_SIZE = 15;

    /**
     * Lookups only match raw contacts of this account type, so the updates and deletes below only
     * reach this account's contacts.
     */
    private static final String VALDETEC_ACCOUNT_TYPE = "com.valdetec.account";

    /**
     * Synchronize raw contacts
     */
    public static synchronized void syncContacts(Context context, Account account, Map<Contact, byte[]> contacts) {

        // The method is synchronized on the class, so two syncs cannot interleave their lookups
        // and batched writes.
        final ContentResolver resolver = context.getContentResolver();
        // Every operation for every contact goes into this one batch, applied once at the end.
        // Each lookup therefore sees the provider as it was before this sync. Two keys with the
        // same id and no existing raw contact would both be inserted.
        final BatchOperation batchOperation = new BatchOperation(resolver);
        LOGGER.debug("In SyncContacts");

        for (Contact contact : contacts.keySet()) {

            // Check to see if the contact needs to be inserted or updated
            final long rawContactId = lookupRawContact(resolver, contact.getId());

            // 0 means no raw contact of this account has this source id. A deleted contact with no
            // raw contact needs no operation.
            if (rawContactId != 0) {
                if (!contact.isDeleted()) {
                    LOGGER.debug("Updating contact: " + contact.getFirstName() + ": " + contact.getMobileNumber());
                    updateContact(context, resolver, account, contact, contacts.get(contact), rawContactId, batchOperation);
                } else {
                    deleteContact(rawContactId, batchOperation);
                }
            } else {
                LOGGER.debug("Adding contact: " + contact.getFirstName() + ": " + contact.getMobileNumber());
                if (!contact.isDeleted()) {
                    // add new contact
                    try {
                        // An exception here drops only the operations not yet queued for this
                        // contact; those already queued stay in the batch.
                        addContact(context, account, contact, contacts.get(contact), batchOperation);
                    } catch (Exception e) {
                        LOGGER.error("Error adding contact: " + e);
                    }
                }
            }
        }

        // execute remaining items
        LOGGER.debug("Executing batch operation...");
        // Provider failures are logged inside execute and rethrown to the caller.
        batchOperation.execute();
        LOGGER.debug("Contact sync complete!");

    }


    /**
     * Take a new contact object and create a bunch a of android CPOs to create the new contact.
     */
    private static void addContact(Context context, Account account, Contact contact, byte[] image,
                                   BatchOperation batchOperation) {
        // Create our RawContact
        final ContactOperations contactOp =
                ContactOperations.createNewContact(context, contact.getId(), account,
                        batchOperation);

        // createNewContact has already queued the raw contact insert, and the data rows added here
        // refer to it by its index in the batch. addName and addPhone queue nothing for empty
        // values.
        contactOp
                // Add name
                .addName(contact.getFirstName(), contact.getLastName())

                        // Add cell phone
                .addPhone(contact.getMobileNumber(), Phone.TYPE_MOBILE);
        if (StringUtil.exists(contact.getEmail())) {
            contactOp.addEmail(contact.getEmail());
        }
        if (image != null) {
            contactOp.addImage(image);
        }

    }

    /**
     * Updates the data rows of an existing raw contact with the values of the given contact.
     */
    private static void updateContact(Context context, ContentResolver resolver, Account account, Contact contact,
                                      byte[] image, long rawContactId,
                                      BatchOperation batchOperation) {
        // Each of these stays null when the raw contact has no row of that kind, and the fallbacks
        // after the loop depend on that.
        String existingCellNumber = null;
        String existingFirstName = null;
        String existingLastName = null;
        String existingEmail = null;
        boolean existingPhoto = false;

        // Pull out the name, phone, and email data
        final Cursor c = resolver.query(Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[]{String.valueOf(rawContactId)}, null);

        final ContactOperations contactOp =
                ContactOperations.updateExistingContact(context, rawContactId, batchOperation);

        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                final String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                // get the existing values.
                final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                if (StringUtil.equals(mimeType, StructuredName.CONTENT_ITEM_TYPE)) {
                    existingFirstName = c.getString(DataQuery.COLUMN_GIVEN_NAME);
                    existingLastName = c.getString(DataQuery.COLUMN_FAMILY_NAME);

                    contactOp.updateName(uri,
                            existingFirstName, existingLastName,
                            contact.getFirstName(), contact.getLastName());
                } else if (StringUtil.equals(mimeType, Phone.CONTENT_ITEM_TYPE)) {
                    final int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);

                    // Only mobile rows are compared; other phone types are left alone. With
                    // several mobile rows, existingCellNumber holds the last one read.
                    if (type == Phone.TYPE_MOBILE) {
                        existingCellNumber = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                        contactOp.updatePhone(existingCellNumber,
                                contact.getMobileNumber(), uri);
                    }
                } else if (StringUtil.equals(mimeType, Email.CONTENT_ITEM_TYPE)) {
                    // Every email row that differs from the contact's email is overwritten,
                    // including with null when the contact has no email.
                    existingEmail = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);

                    contactOp.updateEmail(contact.getEmail(), existingEmail, uri);
                } else if (StringUtil.equals(mimeType, Photo.CONTENT_ITEM_TYPE) && image != null) {
                    existingPhoto = true;
                    contactOp.updateImage(image, uri);
                }

            }

        } finally {
            c.close();
        }

        // If we don't have an existing first name or last name, drop the existing
        // contact and create a new one to merge in the data properly
        if (StringUtil.isNullOrEmpty(existingFirstName) &&
                StringUtil.isNullOrEmpty(existingLastName) &&
                (StringUtil.exists(contact.getFirstName()) || StringUtil.exists(contact.getLastName()))) {
            deleteContact(rawContactId, batchOperation);
            addContact(context, account, contact, image, batchOperation);
        } else {
            // A mobile number is added only when no mobile row existed.
            if (StringUtil.isNullOrEmpty(existingCellNumber)) {
                contactOp.addPhone(contact.getMobileNumber(), Phone.TYPE_MOBILE);
            }
            // An email row is added only when none existed and the contact has an email.
            if (StringUtil.isNullOrEmpty(existingEmail) && StringUtil.exists(contact.getEmail())) {
                contactOp.addEmail(contact.getEmail());
            }
            // A photo row is added only when none existed and the contact has an image.
            if (!existingPhoto && image != null) {
                contactOp.addImage(image);
            }
        }
    }

    /**
     * The sync-adapter URI makes the provider remove the raw contact outright instead of only
     * marking it deleted.
     */
    private static void deleteContact(long rawContactId,
                                      BatchOperation batchOperation) {
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                        rawContactId), true).build());
    }

    /**
     * Returns the RawContact id for a Contact, or 0 if no RawContact exists for it.
     */
    private static long lookupRawContact(ContentResolver resolver, long contactId) {
        // Stays 0 when nothing matches. If several rows match, the first row's id is used.
        long authorId = 0;
        // SOURCE_ID holds the server contact id that ContactOperations stores on insert, so this
        // finds raw contacts created by addContact.
        final Cursor c = resolver.query(RawContacts.CONTENT_URI,
                ContactIdQuery.PROJECTION,
                ContactIdQuery.SELECTION,
                new String[]{
                        String.valueOf(contactId)
                },
                null);
        try {
            if (c.moveToFirst()) {
                authorId = c.getLong(ContactIdQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return authorId;
    }

    /**
     * Constants for a query to find a contact given a sourceid.
     */
    private interface ContactIdQuery {
        // The query projection (columns to fetch from the provider)
        public static final String[] PROJECTION =
                {
                        RawContacts._ID,
                };

        // The column index for the RawContacts._ID column in the Cursor.
        public static final int COLUMN_ID = 0;

        // The search criteria selection clause
        public static final String SELECTION =
                RawContacts.ACCOUNT_TYPE + "='" + VALDETEC_ACCOUNT_TYPE + "'"
                        + " AND " + RawContacts.SOURCE_ID + "=?";
    }

    /**
     * Constants for a query to get contact data for a given rawcontactId
     */
    private  interface DataQuery {
        /**
         * The order of this projection fixes the COLUMN_ indexes below, so a change must update
         * both.
         */
        public static final String[] PROJECTION =
                {
                        Data._ID,
                        Data.MIMETYPE,
                        Data.DATA1,
                        Data.DATA2,
                        Data.DATA3,
                        Data.DATA13
                };

        public static final int COLUMN_ID = 0;
        public static final int COLUMN_MIMETYPE = 1;
        /**
         * What DATA1 to DATA3 hold depends on the row's MIME type. DATA1 is a phone number or
         * email, DATA2 a given name or phone type, DATA3 a family name.
         */
        public static final int COLUMN_DATA1 = 2;
        public static final int COLUMN_DATA2 = 3;
        public static final int COLUMN_DATA3 = 4;
        /**
         * Index 5 is the sixth projected column, Data.DATA13.
         */
        public static final int COLUMN_DATA4 = 5;

        // Convenience alias
        public static final int COLUMN_IMAGE = COLUMN_DATA4;

        // Convenience alias
        public static final int COLUMN_PHONE_NUMBER = COLUMN_DATA1;

        // Convenience alias
        public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;

        // Convenience alias
        public static final int COLUMN_GIVEN_NAME = COLUMN_DATA2;

        // Convenience alias
        public static final int COLUMN_FAMILY_NAME = COLUMN_DATA3;

        // Convenience alias
        public static final int COLUMN_PHONE_TYPE = COLUMN_DATA2;

        /**
         * Matches data rows of every MIME type for the raw contact.
         */
        public final static String SELECTION = Data.RAW_CONTACT_ID + "=?";
    }

}
