/*
 * Maps LocalContact objects onto the Android contacts provider through the content resolver of the
 * Context given to the constructor. get sends its arguments to a lookup by contact id or by mobile
 * number. save either inserts a new raw contact in one batch or edits the data rows of an existing
 * contact with separate calls, and delete removes a contact found by its phone number. Reads query
 * RawContactsEntity, wrap the cursor in an EntityIterator and turn the first raw contact's data
 * rows into a LocalContact through contactEntityToContactInfo. Number lookups first collect
 * candidate ids through LocalSmsContactInfoProvider, then confirm that the contact carries a
 * VALDETEC_LABEL phone row.
 */
package com.valdetec.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.valdetec.contact.LocalContactManipulator;
import com.valdetec.contact.LocalSmsContactInfoProvider;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.dto.LocalContact;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes phone contacts through the Android contacts provider. Phone rows written here
 * carry VALDETEC_LABEL, and lookups and updates use that label to tell these numbers apart from
 * numbers the user entered.
 */
public class LocalContactDao extends DaoBase<LocalContact> {

    private static final Logger logger = LoggerFactory.getLogger(LocalContactDao.class);
    /**
     * Shared message for every argument combination that get does not recognise.
     */
    private static final String UNKNOW_PARAMS_ERROR = "I don't know what to do with these parameters";
    /**
     * Written into Phone.LABEL on each phone row this class creates, and compared ignoring case
     * when rows are read back.
     */
    private static final String VALDETEC_LABEL = "VALDETEC_LOCAL";

    /**
     * Keys accepted as get's first argument, compared ignoring case: "mobileNumber" with a String
     * selects getByMobile, and "lookupKey" with an Integer selects getByLookupKey.
     */
    public static final String MOBILE_NUMBER = "mobileNumber";
    public static final String LOOKUP_KEY = "lookupKey";

    /**
     * Maps each cursor row to the int in its Data._ID column; getLocalIdForMobile uses these
     * values as candidate contact ids.
     */
    private static final RowMapper<Integer> MOBILE_ID_WRAPPER = new RowMapper<Integer>() {
        @Override
        public Integer mapRow(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        }
    };

    /**
     * Every provider call goes through this context's content resolver; the constructor rejects
     * null so later methods can use it without checks.
     */
    private final Context context;

    public LocalContactDao(Context context) {
        if(context == null){throw new IllegalArgumentException("Context cannot be null");}
        this.context = context;
    }

    /**
     * Dispatches on the number and types of the arguments: one Integer or Long goes to getByID,
     * and two arguments go to the number or lookup-key path. Any other shape, including zero or
     * three arguments, or an unknown key, ends in IllegalArgumentException.
     */
    @Override
    public LocalContact get(Object... params) throws Exception {
        LocalContact returnVal = null;
        if(params.length == 1){
            if(params[0] instanceof Integer){
                returnVal = getByID((Integer)params[0]);
            }else if (params[0] instanceof Long){
                // The Long is narrowed to int, so values beyond the int range wrap; for example
                // 4294967297L becomes 1.
                returnVal = getByID((int)(long)(Long)params[0]);
            }else{
                throw new IllegalArgumentException(UNKNOW_PARAMS_ERROR);
            }
        }else if (params.length == 2) {
            if (params[0] instanceof String && params[1] instanceof String) {
                String firstParam = (String) params[0];
                String secondParam = (String) params[1];
                if (firstParam.equalsIgnoreCase(MOBILE_NUMBER)) {
                    returnVal = getByMobile(secondParam);
                } else {
                    throw new IllegalArgumentException(UNKNOW_PARAMS_ERROR);
                }
            } else if (params[0] instanceof String && params[1] instanceof Integer) {
                String firstParam = (String) params[0];
                Integer secondParam = (Integer) params[1];
                if (firstParam.equalsIgnoreCase(LOOKUP_KEY)) {
                    returnVal = getByLookupKey(secondParam);
                } else {
                    throw new IllegalArgumentException(UNKNOW_PARAMS_ERROR);
                }
            } else {
                throw new IllegalArgumentException(UNKNOW_PARAMS_ERROR);
            }
        }else{
            throw new IllegalArgumentException("You need to specify some parameters");
        }

        return returnVal;
    }

    /**
     * An id of zero or below marks a new contact, which is created in a single applyBatch and
     * returned as the result of LocalContactManipulator.manipId with the new contact id. A
     * positive id updates the rows of that contact's first raw contact in place and returns toSave
     * itself.
     */
    @Override
    public LocalContact save(LocalContact toSave) throws Exception {
        LocalContact returnVal = null;
        if(toSave.getID() <= 0){
            //new contact
            List<Integer> keepSeparates = new ArrayList<Integer>();

            String displayName = toSave.getFirstName() + " " + toSave.getLastName();
            String phone = toSave.getMobileNumber();

            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();

            // The raw contact insert must stay first in ops, because every later operation uses
            // back reference index 0 to pick up the raw contact id this insert produces. Null
            // account type and name create a raw contact that belongs to no account.
            ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build()
            );

            // The structured name row gets given name, family name and a display name built as
            // first plus space plus last.
            ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                    0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                    toSave.getFirstName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                    toSave.getLastName())
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                    displayName)
                            .build()
            );

            for (int contactID : keepSeparates) {
                ops.add(ContentProviderOperation.newUpdate(
                                ContactsContract.AggregationExceptions.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0)
                                .withValue(
                                        ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                                        contactID)
                                .withValue(
                                        ContactsContract.AggregationExceptions.TYPE,
                                        ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
                                .build()
                );
            }

            // The phone row is stored as TYPE_MOBILE with VALDETEC_LABEL, which is the mark that
            // getLocalIdForMobile and the update branch below search for.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI
            );
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
            // StructuredName.MIMETYPE names the same data column as Data.MIMETYPE, so this row's
            // mimetype is still the phone item type.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, VALDETEC_LABEL);

            ops.add(builder.build());

            // A photo row is added only for a non-null, non-empty byte array, and it is flagged
            // super primary.
            if(toSave.getPicture() != null && toSave.getPicture().length > 0){
                ops.add(ContentProviderOperation.newInsert(
                                ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                        toSave.getPicture()).build());
            }

            // The results come back in the same order as ops, so the raw contact insert's result
            // is the first one.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);

            LocalContact temp = null;
            // Only the raw-contact insert returns a URI under RawContacts.CONTENT_URI. Its id is
            // the text after that prefix plus "/". For example, ".../raw_contacts/42" gives 42,
            // whose aggregate contact id is then passed to LocalContactManipulator.manipId
            // together with toSave.
            for (ContentProviderResult result: results){
                if (result.uri.toString().contains(
                        ContactsContract.RawContacts.CONTENT_URI.toString())){
                    String subString = result.uri.toString().substring(
                            ContactsContract.RawContacts.CONTENT_URI.toString().length()+1,
                            result.uri.toString().length());
                    int id = Integer.parseInt(subString);
                    // The provider groups raw contacts into aggregate contacts, so the returned id
                    // must be looked up; -1 from getContactIdForRawContact leaves temp null.
                    int contactId = getContactIdForRawContact(id);
                    if(contactId > 0){
                        temp = LocalContactManipulator.manipId(toSave, contactId);
                    }
                    // The loop stops at the first raw contacts URI even when no contact id was
                    // found, so the exception below is reached.
                    break;
                }
            }
            if(temp == null){
                throw new RuntimeException("Failed to find new ID");
            }
            returnVal = temp;
        }else{
            // The numeric id is joined straight into the selection text, and the query returns one
            // row per data item of every raw contact of this contact.
            String selection = ContactsContract.PhoneLookup.CONTACT_ID + " = " + toSave.getID();
            Cursor result = context.getContentResolver().query(
                    ContactsContract.RawContactsEntity.CONTENT_URI,
                    null,  // projection
                    selection,  // use the selection to find the last row added
                    null,  // selection args
                    null);  // just use the default order
            // The iterator groups cursor rows by raw contact, so each next() yields one raw
            // contact with its data rows as sub-values.
            EntityIterator iterator = ContactsContract.RawContacts.newEntityIterator(result);
            try {
            // Only the first raw contact is edited; when the contact has none, nothing is written
            // and toSave is still returned.
            if(iterator.hasNext()){
                Entity entity = iterator.next();
                long rawContactId = entity.getEntityValues().getAsLong(ContactsContract.RawContacts._ID);
                // -1 marks "no such row yet", and it selects the insert branch for that kind of
                // row further down.
                int existingPhoneID = -1;
                int existingNameID = -1;
                int existingPhotoID = -1;
                // This loop picks the first name row, the first photo row and the first phone row
                // whose label is VALDETEC_LABEL. Phone rows with any other label are never touched,
                // so numbers the user added are preserved.
                for(Entity.NamedContentValues subValue : entity.getSubValues()){
                    String mimeType = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
                    logger.debug("mime " + mimeType);
                    if(!StringUtil.isNullOrEmpty(mimeType)){
                        if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)){
                            logger.debug("NAME CONTENT_ITEM_TYPE");
                            if(existingNameID <= 0){
                                existingNameID = subValue.values.getAsInteger(BaseColumns._ID);
                            }
                        }else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)){
                            logger.debug("PICTURE CONTENT_ITEM_TYPE");
                            if(existingPhotoID <= 0){
                                existingPhotoID = subValue.values.getAsInteger(BaseColumns._ID);
                            }
                        }else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)){
                            logger.debug("NUMBER CONTENT_ITEM_TYPE");
                            int phoneID = subValue.values.getAsInteger(BaseColumns._ID);
                            String label = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);
                            if(label != null && label.equalsIgnoreCase(VALDETEC_LABEL)){
                                logger.debug("VALDETEC NUMBER CONTENT_ITEM_TYPE");
                                if(existingPhoneID <= 0){
                                    existingPhoneID = phoneID;
                                }
                            }
                        }
                    }
                }

                // The update writes only the number, so the row keeps its mobile type and its
                // VALDETEC_LABEL.
                if(existingPhoneID >= 0){
                    logger.debug("Existing phone number");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            toSave.getMobileNumber());
                    context.getContentResolver().update(
                            ContactsContract.Data.CONTENT_URI,
                            values,
                            BaseColumns._ID + " = ?",
                            new String[]{ String.valueOf(existingPhoneID) });
                }else{
                    logger.debug("non-existing phone number");
                    // A new labelled phone row is attached directly to rawContactId with a single
                    // insert rather than a batch.
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            toSave.getMobileNumber());
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    values.put(ContactsContract.CommonDataKinds.Phone.LABEL, VALDETEC_LABEL);

                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }

                // All three name columns are rewritten, and the display name is rebuilt as first
                // name, a space and last name.
                if(existingNameID >= 0){
                    logger.debug("Existing name");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            toSave.getFirstName());
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            toSave.getLastName());
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            toSave.getFirstName() + " " + toSave.getLastName());
                    context.getContentResolver().update(
                            ContactsContract.Data.CONTENT_URI,
                            values,
                            BaseColumns._ID + " = ?",
                            new String[]{ String.valueOf(existingNameID) });
                }else{
                    logger.debug("non-Existing name");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            rawContactId);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            toSave.getFirstName());
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            toSave.getLastName());
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            toSave.getFirstName() + " " + toSave.getLastName());

                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }

                // The stored photo row is overwritten with whatever getPicture returns, and it is
                // flagged super primary again.
                if(existingPhotoID >= 0){
                    logger.debug("Existing photo");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
                            toSave.getPicture());
                    values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,
                            1);
                    context.getContentResolver().update(
                            ContactsContract.Data.CONTENT_URI,
                            values,
                            BaseColumns._ID + " = ?",
                            new String[]{String.valueOf(existingPhotoID)});
                }else{
                    logger.debug("non- Existing name");
                    // With no existing photo row, one is inserted only when the picture bytes are
                    // non-null and non-empty.
                    if(toSave.getPicture() != null && toSave.getPicture().length > 0){
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                rawContactId);
                        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                toSave.getPicture());
                        values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,
                                1);
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }
            } finally {
                // Closing the iterator releases the cursor it wraps, whether or not the edits
                // above threw.
                iterator.close();
            }
            returnVal = toSave;
        }
        return returnVal;
    }

    @Override
    public List<LocalContact> saveAll(List<LocalContact> toSave) throws Exception {
        //TODO: implement
        return null;
    }

    /**
     * Finds the first data row whose Phone.NUMBER equals the given string exactly, with no
     * cleaning and no label check, then deletes by that row's contact id from the contacts, raw
     * contacts and data tables in that order. When no row matches, nothing is deleted and no error
     * is raised.
     */
    @Override
    public void delete(LocalContact toDelete) throws Exception {
        Cursor query = null;
        try {
            query = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                    ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                    new String[]{toDelete.getMobileNumber()}, null);
            if (query != null && query.getCount() != 0) {
                // Only the first matching row is used, so one call removes at most one contact
                // even when several share the number.
                query.moveToNext();
                int contactIDToDelete = query.getInt(
                        query.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                int deletedRowCount = 0;

                deletedRowCount += context.getContentResolver().delete(
                        ContactsContract.Contacts.CONTENT_URI,
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{"" + contactIDToDelete});

                deletedRowCount += context.getContentResolver().delete(
                        ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.CONTACT_ID + "=?",
                        new String[]{"" + contactIDToDelete});

                deletedRowCount += context.getContentResolver().delete(
                        ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data.CONTACT_ID + "=?",
                        new String[]{"" + contactIDToDelete});
            }
        }finally {
            if(query != null){ query.close(); }
        }
    }

    /**
     * Negative ids are rejected at once. The first raw contact of the contact is converted, and a
     * contact with no raw contacts, or a null iterator, gives IllegalArgumentException rather than
     * null.
     */
    public LocalContact getByID(int contactId){
        LocalContact returnVal = null;
        if(contactId < 0){
            logger.error("==X Failed to get contact card. Invalid params");
            throw new IllegalArgumentException("Invalid id");
        }
        String selection = ContactsContract.PhoneLookup.CONTACT_ID + " = " + contactId;
        Cursor result = context.getContentResolver().query(
                ContactsContract.RawContactsEntity.CONTENT_URI,
                null,  // projection
                selection,  // use the selection to find the last row added
                null,  // selection args
                null);  // just use the default order
        EntityIterator iterator = ContactsContract.RawContacts.newEntityIterator(result);
        if(iterator == null) {
            throw new IllegalArgumentException("Invalid Contact id " + contactId);
        }
        try {
            if(iterator.hasNext()){
                Entity entity = iterator.next();
                returnVal = contactEntityToContactInfo(entity);
            }else{
                throw new IllegalArgumentException("Invalid Contact id " + contactId);
            }
        } finally {
            iterator.close();
        }
        return returnVal;
    }

    /**
     * Returns null when no contact holds a VALDETEC_LABEL row for this number. A zero or negative
     * id from getLocalIdForMobile means "not found".
     */
    public LocalContact getByMobile(String secondParam) {
        LocalContact returnVal;
        int id = getLocalIdForMobile(secondParam);
        if(id <= 0){
            returnVal = null;
        }else{
            returnVal = getByID(id);
        }
        return returnVal;
    }

    /**
     * Returns the aggregate contact id of a raw contact, or -1 when the cursor is null or no row
     * matches.
     */
    private int getContactIdForRawContact(int rawContactId){
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts._ID + " = ?",
                new String[]{String.valueOf(rawContactId)}, null);
        if(cursor == null){ return -1; }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private LocalContact getByLookupKey(int secondParam){
        // TODO Implement this
        throw new RuntimeException("Not supported yet");
    }

    /**
     * Builds a LocalContact from one raw contact's data rows, and each later row of a kind
     * overwrites an earlier one, so the last name, photo and phone rows win. The phone row is
     * taken whatever its label. A structured name row is required, and without one the final check
     * throws. The name row's id serves only as that presence check, while the LocalContact gets
     * the raw contact's CONTACT_ID.
     */
    private static LocalContact contactEntityToContactInfo(Entity entity){
        ContentValues entityVals = entity.getEntityValues();
        LocalContact random;
        Integer id = null;
        Integer contactId = entityVals.getAsInteger(ContactsContract.RawContacts.CONTACT_ID);
        String firstName = null;
        String lastName = null;
        String displayName = null;
        byte[] imageBytes = null;
        String mobileNumber = null;

        for(Entity.NamedContentValues subValue : entity.getSubValues()){
            String mimeType = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
            if(!StringUtil.isNullOrEmpty(mimeType)){
                if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)){
                    id = subValue.values.getAsInteger(BaseColumns._ID);
                    firstName = subValue.values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    lastName = subValue.values.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    displayName = subValue.values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                    if (id == null) {
                        throw new RuntimeException("Something is fucked up 1");
                    }
                    if (contactId == null) {
                        throw new RuntimeException("Something is fucked up 2");
                    }
                    // Missing name parts become empty strings, and the display name falls back to
                    // the trimmed join; for example first "Jo" and last null give lastName "" and
                    // displayName "Jo".
                    if(firstName == null){
                        firstName = "";
                    }
                    if(lastName == null){
                        lastName = "";
                    }
                    if(displayName == null){
                        displayName = (firstName + " " + lastName).trim();
                    }
                }else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)){
                    imageBytes = subValue.values.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO);
                }else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)){
                    mobileNumber = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
                }
            }
        }
        if (id == null || contactId == null || firstName == null || lastName == null || displayName == null) {
            throw new RuntimeException("Something is fucked up");
        }
        random = new LocalContact(contactId, firstName, lastName, imageBytes, mobileNumber);
        return random;
    }

    /**
     * Returns 0 for a null or empty number, and -1 when nothing matches. It also returns -1 when
     * the first match has no VALDETEC_LABEL phone row. Otherwise it returns the first id the lookup
     * cursor yielded, which is also used as the contact id in the entity query.
     */
    private int getLocalIdForMobile(String mobileNumberIn){
        int returnVal = 0;
        if(StringUtil.isNullOrEmpty(mobileNumberIn)){
            returnVal = 0;
        }else{
            boolean tempHasNumber = false;
            int tempReturn = -1;
            // Uri.encode then escapes the cleaned number so that it can be sent as one path
            // segment of the lookup.
            String mobileNumber = StringUtil.safeCleanMobileNumber(mobileNumberIn);

            Cursor queryCursor = LocalSmsContactInfoProvider.MOBILE_LOOKUP_PROVIDER.getCursor(
                    Uri.encode(mobileNumber), context.getContentResolver(), null, (String[]) null
            );

            // Every matching row is mapped, but only the first id is used below, so later
            // candidates are never checked for the label.
            List<Integer> ids = CursorUtil.mapList(queryCursor, MOBILE_ID_WRAPPER);

            if(ids == null || ids.size() <= 0){
                returnVal = -1;
            }else{
                Iterator<Integer> iterator = ids.iterator();
                tempReturn = iterator.next();
                // That first id is used as the contact id in the entity query, exactly as getByID
                // will use it.
                String selection = ContactsContract.PhoneLookup.CONTACT_ID + " = " + tempReturn;
                Cursor result = context.getContentResolver().query(
                        ContactsContract.RawContactsEntity.CONTENT_URI,
                        null,  // projection
                        selection,  // use the selection to find the last row added
                        null,  // selection args
                        null);  // just use the default order
                EntityIterator eIterator = ContactsContract.RawContacts.newEntityIterator(result);
                // A null iterator leaves tempHasNumber false, which gives -1.
                if(eIterator != null){
                    try {
                        if (eIterator.hasNext()) {
                            Entity entity = eIterator.next();

                            for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                                String mimeType = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
                                if (!StringUtil.isNullOrEmpty(mimeType)) {
                                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                        String label = subValue.values.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);
                                        if (label != null && label.equalsIgnoreCase(VALDETEC_LABEL)) {
                                            tempHasNumber = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        // Any error while reading the entity is logged and then treated as "no
                        // labelled row", which also gives -1.
                        logger.error("ERROR:", ex);
                    } finally {
                        eIterator.close();
                    }
                }
                if(tempHasNumber){
                    returnVal = tempReturn;
                }else{
                    returnVal = -1;
                }
            }
        }
        return returnVal;
    }
}
