/*
 * Static helpers that read and write the Android contacts provider through the context's
 * ContentResolver. They cover creating a raw contact with a name, phone and optional photo in one
 * batch, saving and loading contact photos, and reading contacts into ContactInfo objects. They
 * also manage per-account Settings rows, look up ids by phone number and delete a contact with its
 * raw contacts and data rows. The two contact readers both turn provider entities into ContactInfo
 * through contactEntityToContactInfo, and the phone-based photo lookup resolves a contact id and
 * then hands off to the id-based one. No state is kept between calls apart from the logger and
 * constant arrays, so the methods can be called in any order.
 */
package com.valdetec.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.valdetec.api.dto.Contact;
import com.valdetec.contact.LocalSmsContactInfoProvider;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsContractUtil {

    /**
     * Projection of aggregate contact columns, including presence, chat capability and both sort
     * keys, for queries against ContactsContract.Contacts.
     */
    public static final String[] CONTACTS_CONTRACT_PROJECTION_MAP = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.SEND_TO_VOICEMAIL,
            ContactsContract.Contacts.CONTACT_PRESENCE,
            ContactsContract.Contacts.CONTACT_CHAT_CAPABILITY,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE};

    /**
     * Plain string column names that match the provider's sort-key and chat-capability columns,
     * for code that needs the names as literals.
     */
    public static final String SORT_KEY_PRIMARY = "sort_key";
    public static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";
    public static final String CONTACT_CHAT_CAPABILITY = "contact_chat_capability";

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactsContractUtil.class);

    /**
     * Types the number as mobile and gives it no custom label. The account type and name tag the
     * new raw contact so the provider files it under that account.
     */
    public static void createContactEntry(Context context, Contact contact, byte[] byteImg, String accountType, String accountName) {
        ContactsContractUtil.createContact(context, contact, Phone.TYPE_MOBILE, null, byteImg, accountType, accountName);
    }

    /**
     * Create an Android contact using the content contract provider.
     *
     * @param context     Android context
     * @param contact     contact to create
     * @param phoneType   phone type of the contact's mobile number
     * @param phoneLabel  optional phone label
     * @param byteImg     optional contact image bytes
     * @param accountType account type
     * @param accountName account name
     */
    private static void createContact(Context context, Contact contact, int phoneType, String phoneLabel, byte[] byteImg, String accountType, String accountName) {
        String displayName = getDisplayName(contact);
        String phoneNumber = contact.getMobileNumber();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Operation 0 inserts the raw contact. Every later operation uses a back reference to
        // index 0, so its RAW_CONTACT_ID is filled with the id the provider assigns when the batch
        // runs. This insert must therefore stay first in the list.
        ContentProviderOperation operation =
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                        .build();
        operationList.add(operation);

        //write the display name
        operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName) // Sets the contact's name
                .build();
        operationList.add(operation);

        // Phone data row, linked to operation 0 in the same way as the name row.
        operationList.add(getContactContentProviderOperation(phoneNumber, phoneType, phoneLabel));

        // The photo row is added only when bytes are given. IS_SUPER_PRIMARY set to 1 makes it the
        // default photo across the aggregate contact.
        if (byteImg != null) {
            operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteImg).build();
            operationList.add(operation);
        }
        // The batch is applied as one call. Any failure is logged and rethrown unchecked.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            LOGGER.error("Exception encountered while inserting contact: " + e);
            // applyBatch declares checked exceptions, so callers see only this unchecked wrapper,
            // with the cause attached.
            throw new IllegalStateException("Exception encountered while inserting contact", e);
        }

    }

    /**
     * Joins the first and last name with a space, skipping parts that StringUtil.exists rejects.
     * For example, "Ann" and "Lee" give "Ann Lee", only "Lee" gives " Lee" with a leading space,
     * and neither gives an empty string.
     */
    private static String getDisplayName(Contact contact) {

        String displayName = "";
        if (StringUtil.exists(contact.getFirstName())) {
            displayName = contact.getFirstName();
        }
        if (StringUtil.exists(contact.getLastName())) {
            displayName += " " + contact.getLastName();
        }
        return displayName;
    }

    /**
     * Builds the phone Data insert for the raw contact created by operation 0 of the same batch,
     * so it is only meaningful placed after that insert in one applyBatch call. The label is
     * written only when non-null.
     */
    private static ContentProviderOperation getContactContentProviderOperation(String phone, int phoneType, String phoneLabel) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE,
                Phone.CONTENT_ITEM_TYPE);
        builder.withValue(Phone.NUMBER, phone);
        builder.withValue(Phone.TYPE, phoneType);
        if (phoneLabel != null) {
            builder.withValue(Phone.LABEL, phoneLabel);
        }
        return builder.build();
    }

    /**
     * Save a group image to the contact's contract provider.
     *
     * @param context      Android context
     * @param imageBytes   image bytes
     * @param rawContactId id of the raw contact
     * @return true if the image was written successfully. Otherwise false.
     */
    public static boolean saveContactImage(Context context, int rawContactId, byte[] imageBytes) {
        // Rejects a null context, a raw contact id below 1 and a missing or empty image before the
        // provider is touched.
        if (context == null || rawContactId < 1 || imageBytes == null || imageBytes.length < 1) {
            LOGGER.error("==X Failed to save group image to the contacts contract database. Invalid params");
            return false;
        }

        // -1 means no existing photo row was found, which selects the insert branch below instead
        // of an update.
        int dataRowToUpdate = -1;
        Cursor cursor = null;
        try {
            String[] queryProjection = {BaseColumns._ID};
            // Finds the photo Data row of this raw contact. If several exist, only the first one
            // returned is updated.
            String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] selectionArgs = {Integer.toString(rawContactId), Photo.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, queryProjection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                dataRowToUpdate = cursor.getInt(0);
            }
        } catch (Exception ex) {
            // A failed lookup returns false before any write happens.
            LOGGER.error("==X Failed to save group image to the contacts contract database. Failed to get the data row to update", ex);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The same values serve both branches, so an update also rewrites RAW_CONTACT_ID and
        // MIMETYPE with their current values and marks the photo super primary.
        ContentValues contentValues = new ContentValues();
        contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
        contentValues.put(Photo.IS_SUPER_PRIMARY, 1);
        contentValues.put(Photo.PHOTO, imageBytes);
        contentValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

        try {
            // For example, raw contact 42 with photo row 107 updates row 107 by its _ID. With no
            // photo row, a new photo row for 42 is inserted.
            if (dataRowToUpdate == -1) {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentValues);
            } else {
                context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, contentValues, Data._ID + " = ?", new String[]{Integer.toString(dataRowToUpdate)});
            }
        } catch (Exception ex) {
            LOGGER.error("==X Failed to save group image to the contacts contract database.", ex);
            return false;
        }
        return true;
    }

    /**
     * Get a contact using its Android contact id.
     *
     * @param context          android content
     * @param contactId        android contact id
     * @param validMobileOnly  return null if there are no mobile numbers for the contact
     * @param fetchContactIcon fetch the contact icon for the contact
     * @return contact or null if an error occurs or there aren't any mobile numbers
     */
    public static ContactInfo getContact(Context context, int contactId, boolean fetchContactIcon, boolean validMobileOnly) {
        // Ids below 1 are treated as invalid and yield null without a query.
        if (context == null || contactId < 1) {
            LOGGER.error("==X Failed to get contact card. Invalid params");
            return null;
        }

        ContactInfo contactInfo = null;
        EntityIterator entityIterator = null;
        try {
            // Selects every raw contact aggregated under this contact. The int id is concatenated
            // into the selection directly.
            String selection = ContactsContract.RawContacts.CONTACT_ID + " = " + contactId;

            ContentResolver resolver = context.getContentResolver();
            // RawContactsEntity returns one row per data item joined with its raw contact.
            // newEntityIterator groups those rows into one Entity per raw contact.
            Cursor cursor = resolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, null, selection, null, null);
            entityIterator = ContactsContract.RawContacts.newEntityIterator(cursor);
            if (entityIterator != null) {
                // contactEntityToContactInfo always returns a new object, so the loop converts at
                // most one entity, the first, and later raw contacts of the same contact are not
                // read.
                while (contactInfo == null && entityIterator.hasNext()) {
                    contactInfo = contactEntityToContactInfo(entityIterator.next(), fetchContactIcon);
                }
            }
        } finally {
            // Closing the iterator releases the cursor it wraps. There is no catch block, so
            // provider exceptions reach the caller.
            if (entityIterator != null) {
                entityIterator.close();
            }
        }
        // With validMobileOnly set, a contact without phone rows becomes null. Otherwise such a
        // contact is still returned.
        if (validMobileOnly && (contactInfo == null || CollectionUtil.isNullOrEmpty(contactInfo.getPhoneInfoList()))) {
            contactInfo = null;
        }
        return contactInfo;
    }

    /**
     * Get a contact using a phone number.
     *
     * @param context          android context
     * @param mobileNumber     mobile number
     * @param accountName      account name for the accout that created the contact
     * @param fetchContactIcon fetch the contact icon
     * @return contact or null if an error occurs
     */
    public static ContactInfo getContactByPhoneNumber(Context context, String mobileNumber, String accountName, boolean fetchContactIcon) {
        // Null context or an empty number returns null before any query.
        if (context == null || StringUtil.isNullOrEmpty(mobileNumber)) {
            LOGGER.error("==X Failed to get contact info. Invalid params");
            return null;
        }
        ContactInfo contactInfo = null;
        EntityIterator entityIterator = null;
        try {
            // The number must equal DATA1 exactly as stored, and the account name must match. The
            // selection does not restrict the MIME type, so the comparison runs against the first
            // data column of every row kind.
            String selection = ContactsContract.Data.DATA1 + " = ?" + " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?";
            String[] selectionArgs = {mobileNumber, accountName};
            ContentResolver resolver = context.getContentResolver();
            // The id stays -1 when no row matches, and the entity query below then runs with "-1"
            // as its argument.
            long rawContactId = -1;
            Cursor idCursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, selection, selectionArgs, null);
            if (idCursor != null) {
                try {
                    if (idCursor.moveToFirst()) {
                        rawContactId = idCursor.getLong(0);
                    }
                } finally {
                    idCursor.close();
                }
            }
            // Second step: loads the raw contact entity by its id and converts the first entity
            // returned, as getContact does.
            Cursor cursor = resolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, null, ContactsContract.RawContactsEntity._ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
            entityIterator = ContactsContract.RawContacts.newEntityIterator(cursor);
            if (entityIterator != null) {
                while (contactInfo == null && entityIterator.hasNext()) {
                    contactInfo = contactEntityToContactInfo(entityIterator.next(), fetchContactIcon);
                }
            }
        } finally {
            if (entityIterator != null) {
                entityIterator.close();
            }
        }

        // Unlike getContact, a contact with no phone rows is always turned into null here.
        if (contactInfo == null || CollectionUtil.isNullOrEmpty(contactInfo.getPhoneInfoList())) {
            contactInfo = null;
        }
        return contactInfo;
    }

    /**
     * Convert an android contacts entity to a contact info object.
     *
     * @param entity           raw contact entity
     * @param fetchContactIcon decode the contact photo into the contact info
     * @return contact info built from the entity
     */
    private static ContactInfo contactEntityToContactInfo(Entity entity, boolean fetchContactIcon) {
        // Walks the entity's data rows by MIME type. Name rows set the ids and names, photo rows
        // set a decoded bitmap only when fetchContactIcon is true, and phone rows of any phone
        // type are collected. Rows with another or missing MIME type are skipped. When several
        // name rows exist, later non-empty values overwrite earlier ones.
        ContactInfo contactInfo = new ContactInfo();
        // The initial capacity of 3 is only a sizing hint; the list grows as needed.
        List<PhoneInfo> mobileNumbers = new ArrayList<PhoneInfo>(3);

        Iterator<NamedContentValues> subValueIterator = entity.getSubValues().iterator();
        while (subValueIterator.hasNext()) {
            NamedContentValues ncv = subValueIterator.next();
            String mimeType = ncv.values.getAsString(Data.MIMETYPE);
            if (StringUtil.isNullOrEmpty(mimeType)) {
                continue;
            }
            if ((StructuredName.CONTENT_ITEM_TYPE).equals(mimeType)) {
                // The raw contact id comes from the entity's own values, while the contact id is
                // read from the data row.
                Integer id = entity.getEntityValues().getAsInteger(ContactsContract.RawContacts._ID);
                Integer contactId = ncv.values.getAsInteger(Data.CONTACT_ID);
                String firstName = ncv.values.getAsString(StructuredName.GIVEN_NAME);
                String lastName = ncv.values.getAsString(StructuredName.FAMILY_NAME);
                String displayName = ncv.values.getAsString(StructuredName.DISPLAY_NAME);
                if (id != null) {
                    contactInfo.setRawContactId(id);
                }
                if (contactId != null) {
                    contactInfo.setContactId(contactId);
                }
                if (!StringUtil.isNullOrEmpty(firstName)) {
                    contactInfo.setFirstName(firstName);
                }
                if (!StringUtil.isNullOrEmpty(lastName)) {
                    contactInfo.setLastName(lastName);
                }
                if (!StringUtil.isNullOrEmpty(displayName)) {
                    contactInfo.setDisplayName(displayName);
                }
            } else if (fetchContactIcon && (Photo.CONTENT_ITEM_TYPE).equals(mimeType)) {
                // Bytes that BitmapFactory cannot decode give a null bitmap, which leaves any
                // image already set untouched.
                byte[] imageBytes = ncv.values.getAsByteArray(Photo.PHOTO);
                if (imageBytes != null) {
                    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (image != null) {
                        contactInfo.setImage(image);
                    }
                }
            } else if ((Phone.CONTENT_ITEM_TYPE).equals(mimeType)) {
                String label = ncv.values.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);
                int type = ncv.values.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE);
                String number = ncv.values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Numbers that are null or empty are dropped. The phone type and label are kept as
                // stored, so both mobile and non-mobile numbers end up in the list.
                if (!StringUtil.isNullOrEmpty(number)) {
                    mobileNumbers.add(new PhoneInfo(number, type, label));
                }
            }
        }
        // The list is set only when it has entries, so callers test the result with isNullOrEmpty
        // instead of expecting an empty list.
        if (!CollectionUtil.isNullOrEmpty(mobileNumbers)) {
            contactInfo.setPhoneInfoList(mobileNumbers);
        }
        return contactInfo;
    }

    /**
     * Get a contact image using a phone lookup.
     *
     * @param context     Android context
     * @param phoneNumber phone number of the contact
     * @return image associated with the contact or null
     */
    public static Bitmap getContactImage(Context context, String phoneNumber) {
        // Null context or an empty number returns null before the lookup.
        if (context == null || StringUtil.isNullOrEmpty(phoneNumber)) {
            LOGGER.error("==X Failed to load the group image from the contacts contract database. Invalid params");
            return null;
        }

        Bitmap image = null;
        // The PhoneLookup filter URI matches by the provider's phone number comparison rather than
        // by exact text. Uri.encode keeps characters such as '+' or '#' intact inside the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor c = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, null, null, null);

        // Stays -1 when nothing matches. The id-based overload then rejects it, logs and returns
        // null.
        int contactId = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    contactId = c.getInt(0);
                }
            } catch (Exception ex) {
                LOGGER.error("==X Failed to load the group image from the contacts contract database.", ex);
                // image is still null at this point, so a read failure returns null.
                return image;
            } finally {
                c.close();
            }
        }
        image = getContactImage(context, contactId);
        return image;
    }

    /**
     * Get an image using an android contact id.
     *
     * @param context   Android context
     * @param contactId Android contact id
     * @return image associated with the contact or null
     */
    public static Bitmap getContactImage(Context context, int contactId) {
        // Ids below 1 are rejected before the contact URI is built.
        if (context == null || contactId < 1) {
            LOGGER.error("==X Failed to load the group image from the contacts contract database. Invalid params");
            return null;
        }
        Bitmap image = null;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Opens the contact's photo stream, which is null when the contact has no photo. A stream
        // that BitmapFactory cannot decode also gives a null result.
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        if (inputStream != null) {
            image = BitmapFactory.decodeStream(inputStream);
        }
        return image;
    }

    /**
     * Query the contacts contract settings record for the account type.
     *
     * @param context     Android context
     * @param accountType account type
     * @return one row contacts contract settings record
     */
    public static Object[] getSettingRecord(Context context, String accountType) {
        // A null context or an empty account type returns null without querying.
        if (context == null || StringUtil.isNullOrEmpty(accountType)) {
            LOGGER.error("==X Failed to query the settings record from the contacts contract database. Invalid params");
            return null;
        }
        Cursor cursor = null;
        Object[] settingRecord = null;
        try {
            // The four columns are fixed in this order, and the returned array keeps it: [0]
            // account type and [1] account name as String, [2] should-sync and [3]
            // ungrouped-visible as Integer.
            String[] projection = {ContactsContract.Settings.ACCOUNT_TYPE, ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.SHOULD_SYNC, ContactsContract.Settings.UNGROUPED_VISIBLE};
            String selection = ContactsContract.Settings.ACCOUNT_TYPE + " = ?";
            String[] selectionArgs = {accountType};

            cursor = context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, projection, selection, selectionArgs, null);
            // Only the first matching row is read. With no match or a failed query the method
            // returns null.
            if (cursor != null && cursor.moveToFirst()) {
                settingRecord = new Object[4];
                settingRecord[0] = cursor.getString(0);
                settingRecord[1] = cursor.getString(1);
                settingRecord[2] = cursor.getInt(2);
                settingRecord[3] = cursor.getInt(3);
            }
        } catch (Exception ex) {
            LOGGER.error("==X Failed to query the settings record from the contacts contract database.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return settingRecord;
    }

    /**
     * Insert a setting into the contacts contract database.
     *
     * @param context          Android context
     * @param accountType      account type
     * @param accountName      account name
     * @param shouldSync       the account should sync
     * @param ungroupedVisible the ungrouped records should be visible
     */
    public static void insertSettingRecord(Context context, String accountType, String accountName, int shouldSync, int ungroupedVisible) {
        // Only the context is checked here. An empty type or name is simply left out of the values
        // by getSettingsValues. Failures are logged without the exception and not rethrown.
        if (context == null) {
            LOGGER.error("==X Failed to insert a settings record into the contacts contract database. Invalid params");
            return;
        }
        try {
            context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, getSettingsValues(accountType, accountName, shouldSync, ungroupedVisible));
        } catch (Exception ex) {
            LOGGER.error("==X Failed to insert a settings record into the contacts contract database.");
        }
    }

    /**
     * Update a setting in the contacts contract database.
     *
     * @param context          Android context
     * @param accountType      account type
     * @param accountName      account name
     * @param shouldSync       the account should sync
     * @param ungroupedVisible the ungrouped records should be visible
     */
    public static int updateSettingRecord(Context context, String accountType, String accountName, int shouldSync, int ungroupedVisible) {
        if (context == null || StringUtil.isNullOrEmpty(accountType)) {
            LOGGER.error("==X Failed to update the settings record in the contacts contract database. Invalid params");
            return 0;
        }
        int updatedRowCount = 0;
        try {
            // Updates every Settings row with this account type, whatever its account name. The
            // result is the changed-row count, or 0 on invalid input or failure.
            updatedRowCount = context.getContentResolver().update(ContactsContract.Settings.CONTENT_URI, getSettingsValues(accountType, accountName, shouldSync, ungroupedVisible), ContactsContract.Settings.ACCOUNT_TYPE + " = ?", new String[]{accountType});
        } catch (Exception ex) {
            LOGGER.error("==X Failed to insert a settings record into the contacts contract database.");
        }
        return updatedRowCount;
    }

    public static ContactInfo getMyContactCard(Context context) {
        // Every call throws, so no caller receives a ContactInfo from this method.
        throw new UnsupportedOperationException("Not supported yet!");
    }

    /**
     * Get the local id for the contact with the mobile number.
     *
     * @param context        Android context
     * @param mobileNumberIn mobile number to get contact info for
     * @return local id
     */
    public static int getLocalIdForMobile(Context context, String mobileNumberIn) {
        // Returns 0 for missing input but -1 when the lookup finds nothing, so callers must treat
        // both values as no id.
        if (context == null || StringUtil.isNullOrEmpty(mobileNumberIn)) {
            return 0;
        }
        // The cleaned number is URI-encoded before being passed as the lookup argument.
        String mobileNumber = StringUtil.safeCleanMobileNumber(mobileNumberIn);
        // Maps every row of the lookup cursor through MOBILE_ID_WRAPPER and returns the first id
        // in the list.
        List<Integer> idWrapper = CursorUtil.mapList(LocalSmsContactInfoProvider.MOBILE_LOOKUP_PROVIDER.getCursor(Uri.encode(mobileNumber), context.getContentResolver(), null, (String[]) null), MOBILE_ID_WRAPPER);
        if (idWrapper != null && idWrapper.size() > 0) {
            return idWrapper.iterator().next();
        }
        return -1;
    }

    /**
     * Finds a data row whose DATA1 equals the given string, then deletes that contact's aggregate
     * row, its raw contacts and its data rows. It returns the sum of the three delete counts, or 0
     * when nothing matches. Only the contact of the first matching row is deleted.
     */
    public static int deleteContact(Context context, String thread) {
        int totalDeleted = 0;
        Cursor cursorContact = null;

        try {
            cursorContact =
                    context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.CONTACT_ID},
                            ContactsContract.Data.DATA1 + "=?", new String[]{thread}, null);

            if ((cursorContact != null) && (cursorContact.getCount() != 0)) {
                // From the initial position before the first row, moveToNext lands on the first
                // row, which the non-zero count guarantees exists.
                cursorContact.moveToNext();
                int contactIDToDelete = cursorContact.getInt(cursorContact.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                int contactRowsDeleted = 0;

                // delete from contact table
                contactRowsDeleted =
                        context.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI,
                                ContactsContract.Contacts._ID + "=?", new String[]{contactIDToDelete + ""});

                // delete from raw contacts table
                contactRowsDeleted +=
                        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactIDToDelete + ""});

                // delete from data table
                contactRowsDeleted +=
                        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                                ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactIDToDelete + ""});

                // Only set once all three deletes have returned; an exception leaves the cursor
                // closed by the finally block and propagates.
                totalDeleted = contactRowsDeleted;
            }
        } finally {
            if (cursorContact != null) {
                cursorContact.close();
            }
        }

        return totalDeleted;

    }

    /**
     * Get a contact id using a phone lookup.
     *
     * @param context          Android context
     * @param mobileNumberIn   mobile number
     * @return contact id or 0 if the lookup failed
     */
    public static int getPhoneLookupId(Context context, String mobileNumberIn) {
        // Null context or an empty number returns 0 without a query.
        if (context == null || StringUtil.isNullOrEmpty(mobileNumberIn)) {
            return 0;
        }
        String mobileNumber = StringUtil.safeCleanMobileNumber(mobileNumberIn);
        // The cleaned number is appended to the filter URI as is, without Uri.encode.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, mobileNumber);
        Cursor cursor = context.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // Returns the first match's contact id. A null cursor, no match or a read failure all
            // yield 0.
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
        } catch (Exception e) {
            LOGGER.error("==X Failed to retrieve the phone lookup id for contact: " + mobileNumberIn);
        } finally {
            cursor.close();
        }
        return 0;
    }


    /**
     * The account type and name are added only when non-empty, so an insert omits them and an
     * update leaves the stored ones unchanged. Both flags are always written.
     */
    private static ContentValues getSettingsValues(String accountType, String accountName, int shouldSync, int ungroupedVisible) {
        ContentValues contentValues = new ContentValues();
        if (!StringUtil.isNullOrEmpty(accountType)) {
            contentValues.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
        }
        if (!StringUtil.isNullOrEmpty(accountName)) {
            contentValues.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
        }
        contentValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, ungroupedVisible);
        contentValues.put(ContactsContract.Settings.SHOULD_SYNC, shouldSync);
        return contentValues;
    }

    /**
     * Reads the column named _id from each row, so the lookup cursor must include that column.
     */
    private static final RowMapper<Integer> MOBILE_ID_WRAPPER = new RowMapper<Integer>() {
        @Override
        public Integer mapRow(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
        }
    };
}
