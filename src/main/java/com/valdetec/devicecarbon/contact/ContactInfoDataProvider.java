/*
 * Builds contact lists from the Android contacts provider. It first queries contacts flagged as
 * having a phone number, then fetches each contact's phone rows and maps them to ContactInfo
 * objects. These are gathered into a map keyed by mobile number, so each number appears once.
 * listAllUniqueActiveTexters also keeps a number only when hasTextMessages finds an SMS whose
 * address ends with it, while listAllContactsWithPhoneNumber keeps every distinct number. Both
 * listing methods are static synchronized, so concurrent callers run one at a time, and each
 * cursor they open is closed in a finally block.
 */
package com.valdetec.devicecarbon.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.valdetec.contact.ContactInfo;
import com.valdetec.cursors.CursorProvider;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.INamed;
import com.valdetec.util.NameUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactInfoDataProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContactInfoDataProvider.class);
	/**
	 * Restricts the contacts query to contacts flagged as having at least one phone number; other
	 * contacts never reach the per-contact phone lookup.
	 */
	private static final String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
	/**
	 * The placeholder is bound in hasTextMessages to a leading % plus the number, so an SMS
	 * matches when its address ends with that number.
	 */
	private static final String SELECTION_BY_ADDRESS = Telephony.Sms.ADDRESS + " LIKE ?";
	
	private static final String[] CONTRACT_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.HAS_PHONE_NUMBER
    };
    
    private static final String[] PHONE_PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, //index 0
        ContactsContract.CommonDataKinds.Phone.NUMBER, //index 1
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME //index 2
    };
    
    public static final String[] SMS_PROJECTION = new String[] {
        Telephony.Sms._ID
    };
    
    /**
     * Reads NUMBER and DISPLAY_NAME by column name, so it only works on rows from a phone query
     * that projects both, as PHONE_PROJECTION does; NameUtil builds the ContactInfo from the two
     * strings.
     */
    private static RowMapper<ContactInfo> CONTACT_INFO_ROW_MAPPER = new RowMapper<ContactInfo>() {

		@Override
		public ContactInfo mapRow(Cursor cursor) {
			ContactInfo result = null;
			String mobileNumber = null;
			String contactName = null;
			
			mobileNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); //index 1
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); //index 2
			result = NameUtil.getContactInfo(mobileNumber, contactName);
			return result;
		}
    	
    };
    
    private static final CursorProvider CONTACTS_CURSOR_PROVIDER = new CursorProvider() {

		@Override
		public Cursor getCursor(ContentResolver contentResolver) {
			return contentResolver.query(ContactsContract.Contacts.CONTENT_URI, CONTRACT_PROJECTION, SELECTION , null, null);
		}
    	
    };
    
    private static final RowMapper<String> CONTACT_ID_ROW_MAPPER = new RowMapper<String>() {

		@Override
		public String mapRow(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		}
    	
    };

    /**
     * Each contact costs one phone query plus one SMS query for every number not already kept, so
     * the cost grows with both contacts and numbers.
     */
    public static synchronized Collection<ContactInfo> listAllUniqueActiveTexters(
    			final Context context) {
        Map<String, ContactInfo> result = new HashMap<String, ContactInfo>();
        Cursor contactsCursor = CONTACTS_CURSOR_PROVIDER.getCursor(context.getContentResolver());
        try {
        	// Returns null rather than an empty collection when no contact has a phone number or
        	// the query produced no cursor.
        	if (CursorUtil.isNullOrEmpty(contactsCursor)) {
    			LOGGER.warn("contactsCursor was null.");
    			return null;
    		}

    		LOGGER.debug("Found " + contactsCursor.getCount() + " contacts with a phone number");
    		while(contactsCursor.moveToNext()) {
    			
    			String contactId = CONTACT_ID_ROW_MAPPER.mapRow(contactsCursor);
    			// Phone rows are fetched per contact by its _ID; one contact can yield several
    			// rows, one per stored number.
    			Cursor phoneCursor = context.getContentResolver().query(
    						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    						PHONE_PROJECTION, 
    						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, 
    						null,
        					null
    					);

    			// A failure on one contact's phone rows is logged and the outer loop moves on; the
    			// finally block closes the phone cursor even when continue skips an empty one.
    			try {
    				if (CursorUtil.isNullOrEmpty(phoneCursor)) {
    					continue;
    				}
    				
    				while (phoneCursor.moveToNext()) {
    					ContactInfo contactInfo = CONTACT_INFO_ROW_MAPPER.mapRow(phoneCursor);
    					// The duplicate check runs before the SMS lookup, so a number already kept
    					// costs no extra query, and the first contact seen with a number wins.
    					if (isUniqueActiveTexter(context, result, contactInfo)) {
    						result.put(contactInfo.getMobileNumber(),contactInfo);
    					}
    				}
    			} catch (Exception ex) {
    				LOGGER.error("Error querying contacts db: ", ex);
    			} finally {
    				CursorUtil.closeCursor(phoneCursor);
    			}
    		}
        } catch (Exception ex) {
    		LOGGER.error("Error in listAllUniqueActiveTexters: ", ex);
    	} finally {
        	CursorUtil.closeCursor(contactsCursor);
        }
        
        return result.values();
    }
    
    /**
     * Same walk as listAllUniqueActiveTexters, including the null result when there are no
     * contacts, but it keeps every distinct number without checking SMS.
     */
    public static synchronized Collection<ContactInfo> listAllContactsWithPhoneNumber(
			final Context context) {
    Map<String, ContactInfo> result = new HashMap<String, ContactInfo>();
    Cursor contactsCursor = CONTACTS_CURSOR_PROVIDER.getCursor(context.getContentResolver());
    try {
    	if (CursorUtil.isNullOrEmpty(contactsCursor)) {
			LOGGER.warn("contactsCursor was null.");
			return null;
		}

		LOGGER.debug("Found " + contactsCursor.getCount() + " contacts with a phone number");
		while(contactsCursor.moveToNext()) {
			
			String contactId = CONTACT_ID_ROW_MAPPER.mapRow(contactsCursor);
			Cursor phoneCursor = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						PHONE_PROJECTION, 
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, 
						null,
    					null
					);

			try {
				if (CursorUtil.isNullOrEmpty(phoneCursor)) {
					continue;
				}
				
				while (phoneCursor.moveToNext()) {
					ContactInfo contactInfo = CONTACT_INFO_ROW_MAPPER.mapRow(phoneCursor);
					if (isUniqueContact(result, contactInfo)) {
						result.put(contactInfo.getMobileNumber(),contactInfo);
					}
				}
			} catch (Exception ex) {
				LOGGER.error("Error querying contacts db: ", ex);
			} finally {
				CursorUtil.closeCursor(phoneCursor);
			}
		}
    } catch (Exception ex) {
		LOGGER.error("Error in listAllUniqueActiveTexters: ", ex);
	} finally {
    	CursorUtil.closeCursor(contactsCursor);
    }
    
    return result.values();
}
    
    private static boolean isUniqueActiveTexter(final Context context, Map<String, ContactInfo> result, INamed contactInfo) {
    	return (!result.containsKey(contactInfo.getMobileNumber()) 
    				&& hasTextMessages(context, contactInfo.getMobileNumber()));
    }
    
    private static boolean isUniqueContact(Map<String, ContactInfo> result, INamed contactInfo) {
    	return (!result.containsKey(contactInfo.getMobileNumber()));
    }
    
    public static boolean hasTextMessages(final Context context, final String mobileNumberToFind) {
        // The LIKE argument is % plus the number, so address "+991234" matches number "1234"; the
        // sort order carries LIMIT 1 so at most one row comes back, which is enough to tell
        // existence.
        Cursor cursor = context.getContentResolver().query(
				Telephony.Sms.CONTENT_URI, 
				SMS_PROJECTION, 
				SELECTION_BY_ADDRESS, 
				new String[] { "%" + mobileNumberToFind },
				Telephony.Sms._ID + " LIMIT 1"
            );
        
        try {
        	return !CursorUtil.isNullOrEmpty(cursor);
        } finally {
        	CursorUtil.closeCursor(cursor);
        }
    }
	
}
