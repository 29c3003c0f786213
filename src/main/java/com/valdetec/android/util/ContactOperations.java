/*
 * Builds the ContentProviderOperations that create, update or delete one raw contact and its data
 * rows, appending each to a shared BatchOperation in call order. An instance for a new contact
 * adds the raw-contact insert first and remembers its index, so every later data insert links to
 * it by back-reference; an instance for an existing contact puts the known raw contact id into
 * each insert instead. Updates address a data row by its URI. Each URI carries the sync-adapter
 * query parameter.
 */
package com.valdetec.android.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for storing data in the platform content providers.
 */
public class ContactOperations {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactOperations.class);

    private final Context mContext;
    private final BatchOperation mBatchOp;
    /**
     * Index of this contact's raw-contact insert in the batch; it is valid only until the batch
     * executes and clears, because indexes then restart at 0.
     */
    private int mBackReference;

    /**
     * Chooses how data inserts are tied to their raw contact: by back-reference when true, by
     * mRawContactId when false.
     */
    private boolean isNewContact;
    /**
     * Starts true and is cleared by the first data insert or update, so among data operations only
     * that first one allows yielding; the raw-contact insert passes true itself and leaves this
     * flag set.
     */
    private boolean mYield;
    /**
     * Scratch values reused by every builder method; each one clears it before filling, so no
     * value carries over from one row to the next.
     */
    final private ContentValues mValues;
    private long mRawContactId;
    private Builder mBuilder;

    public static ContactOperations createNewContact(Context context, long contactId,
                                                     Account account, BatchOperation batchOperation) {
        return new ContactOperations(context, contactId, account, batchOperation);
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId,
                                                          BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, batchOperation);
    }

    public ContactOperations(Context context, BatchOperation batchOp) {
        mValues = new ContentValues();
        mYield = true;
        mContext = context;
        mBatchOp = batchOp;
    }

    /**
     * Adds a contact via the ContactOperations class.
     *
     * @param contactId      Contact server unique id.
     */
    public ContactOperations(Context context,
                             long contactId, Account account,
                             BatchOperation batchOperation) {
        this(context, batchOperation);
        // Must be read before the insert below is added, so that it equals that insert's index;
        // e.g. with 4 operations already queued the insert lands at index 4.
        mBackReference = mBatchOp.size();
        isNewContact = true;
        // ContactManager later finds this raw contact by matching this source id together with the
        // account type.
        mValues.put(RawContacts.SOURCE_ID, contactId);
        mValues.put(RawContacts.ACCOUNT_TYPE, account.type);
        mValues.put(RawContacts.ACCOUNT_NAME, account.name);
        mBuilder =
                newInsertCpo(RawContacts.CONTENT_URI, true).withValues(mValues);
        mBatchOp.add(mBuilder.build());

    }

    /**
     * Updates contacts information for an existing contact.
     *
     * @param rawContactId   Unique Id of the existing rawcontact
     * @param batchOperation allow us to batch together multiple operations
     *                       into a single call, ensuring speed.
     */
    public ContactOperations(Context context, long rawContactId,
                             BatchOperation batchOperation) {
        // Adds nothing to the batch; it only remembers the raw contact id that later inserts will
        // carry.
        this(context, batchOperation);
        isNewContact = false;
        mRawContactId = rawContactId;
    }

    /**
     * Adds a contact name
     *
     * @param firstName First name of contact
     * @param lastName  Last name of contact
     * @return instance of ContactOperations
     */
    public ContactOperations addName(String firstName, String lastName) {

        // MIMETYPE is set only when a name part is present, so if both parts are empty no row is
        // added; e.g. first "Ann" with last "" gives one row holding only GIVEN_NAME.
        mValues.clear();
        if (!StringUtil.isNullOrEmpty(firstName)) {
            mValues.put(StructuredName.GIVEN_NAME, firstName);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        if (!StringUtil.isNullOrEmpty(lastName)) {
            mValues.put(StructuredName.FAMILY_NAME, lastName);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        if (mValues.size() > 0) {
            addInsertOp();
        }
        return this;
    }

    /**
     * Adds an email
     *
     * @param email New email used for the contact
     * @return instance of ContactOperations
     */
    public ContactOperations addEmail(String email) {
        mValues.clear();
        // A null or empty address adds no row.
        if (!StringUtil.isNullOrEmpty(email)) {
            mValues.put(Email.DATA, email);
            mValues.put(Email.TYPE, Email.TYPE_OTHER);
            mValues.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addInsertOp();
        }

        return this;
    }

    /**
     * @param phone       mobile number used for this contact
     * @param phonetype   Type of data, for example Home or Mobile.
     * @return instance of ContactOperations
     */
    public ContactOperations addPhone(String phone, int phonetype) {
        mValues.clear();
        // A null or empty number adds no row, whatever the type.
        if (!StringUtil.isNullOrEmpty(phone)) {
            mValues.put(Phone.NUMBER, phone);
            mValues.put(Phone.TYPE, phonetype);
            mValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    /**
     * Adds a profile photo to the contact
     */
    public ContactOperations addImage(byte[] image) {
        // Marks the photo as super primary, making it the preferred photo among the contact's
        // rows.
        if (image != null) {
            mValues.clear();
            mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            mValues.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
            mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
            if (mValues.size() > 0) {
                addInsertOp();
            }
        }

        return this;
    }

    public ContactOperations updateEmail(
            String email, String existingEmail, Uri uri) {
        // The new address comes first and the existing one second, unlike updatePhone; only
        // Email.DATA is written, so the row keeps its stored type.
        if (!StringUtil.equals(existingEmail, email)) {
            mValues.clear();
            mValues.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Updates a contact name
     *
     * @param existingFirstName First name of contact
     * @param existingLastName  Last name of contact
     * @return instance of ContactOperations
     */
    public ContactOperations updateName(Uri uri,
                                        String existingFirstName, String existingLastName,
                                        String firstName, String lastName) {
        Log.i("ContactOperations", "ef=" + existingFirstName + "el=" + existingLastName + "f=" + firstName + "l=" + lastName);
        mValues.clear();
        // Only changed parts are written: existing "Ann Lee" changed to "Ann Smith" updates just
        // FAMILY_NAME, and when nothing changed no operation is added.
        if (!StringUtil.equals(existingFirstName, firstName)) {
            mValues.put(StructuredName.GIVEN_NAME, firstName);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        if (!StringUtil.equals(existingLastName, lastName)) {
            mValues.put(StructuredName.FAMILY_NAME, lastName);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updatePhone(
            String existingNumber, String phone, Uri uri) {
        // Writes only the number, so the row keeps its stored phone type.
        if (!StringUtil.equals(phone, existingNumber)) {
            mValues.clear();
            mValues.put(Phone.NUMBER, phone);
            addUpdateOp(uri);
        }

        return this;
    }

    /**
     * Updates a profile photo to the contact
     */
    public ContactOperations updateImage(byte[] newImage, Uri uri) {
        // Overwrites the photo whenever an image is given, without comparing it to the stored one.
        if (newImage != null) {
            mValues.clear();
            mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            mValues.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
            mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, newImage);
            if (mValues.size() > 0) {
                addUpdateOp(uri);
            }
        }

        return this;
    }

    /**
     * For an existing contact the raw contact id goes into the values; for a new one
     * withValueBackReference fills RAW_CONTACT_ID from the result of the insert at mBackReference,
     * so that insert must still sit at the same index in the batch when it runs.
     */
    private void addInsertOp() {
        if (!isNewContact) {
            mValues.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, mRawContactId);
        }

        mBuilder = newInsertCpo(addCallerIsSyncAdapterParameter(
                ContactsContract.Data.CONTENT_URI), mYield);
        mBuilder.withValues(mValues);
        if (isNewContact) {
            mBuilder.withValueBackReference(StructuredName.RAW_CONTACT_ID, mBackReference);
        }
        mYield = false;
        mBatchOp.add(mBuilder.build());
    }

    /**
     * Updates target the data row's own URI, so they need neither a raw contact id nor a
     * back-reference.
     */
    private void addUpdateOp(Uri uri) {
        mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOp.add(mBuilder.build());
    }

    /**
     * Public factories, also used by ContactManager for deletes; each one adds the sync-adapter
     * parameter and the given yield flag.
     */
    public static Builder newInsertCpo(Uri uri,
                                       boolean yield) {
        return ContentProviderOperation.newInsert(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static Builder newDeleteCpo(Uri uri,
                                       boolean yield) {
        return ContentProviderOperation.newDelete(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    /**
     * Sets CALLER_IS_SYNCADAPTER to true so the contacts provider treats the change as coming from
     * a sync adapter instead of marking the rows dirty for a later sync.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
