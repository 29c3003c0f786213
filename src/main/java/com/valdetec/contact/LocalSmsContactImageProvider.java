/*
 * Finds a contact photo for a phone number. query runs the shared PhoneLookup cursor from
 * LocalSmsContactInfoProvider and turns each matching row into that contact's photo through
 * MESSAGE_ROW_MAPPER. It returns the first photo found, and search and queryAll are built on
 * query.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.CollectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalSmsContactImageProvider implements ContactImageProvider {

    private ContentResolver resolver;

    public LocalSmsContactImageProvider(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public boolean search(String mobileNumber) throws Exception {
        return query(mobileNumber) != null;
    }

    @Override
    public Drawable query(String mobileNumber) throws Exception {
        // Unlike LocalSmsContactInfoProvider.query, this encodes the number without an emptiness
        // check or the three-digit '#' wrapping.
        Cursor dataCursor = LocalSmsContactInfoProvider.MOBILE_LOOKUP_PROVIDER.getCursor(Uri.encode(mobileNumber),resolver,null,(String[]) null);

        List<Drawable> returnVals = CursorUtil.mapList(dataCursor, MESSAGE_ROW_MAPPER);

        // first matching contact that has a photo
        if (!CollectionUtil.isNullOrEmpty(returnVals)) {
            for (Drawable returnVal : returnVals) {
                if (returnVal != null) {
                    return returnVal;
                }
            }
        }

        return null;
    }

    @Override
    public List<Drawable> queryAll(List<String> keys) throws Exception {
        List<Drawable>returnVals = new ArrayList<Drawable>();

        for (String key : keys) {
            // One entry per key in key order, with null where no photo was found.
            returnVals.add(query(key));
        }

        return returnVals;
    }
    
	// Maps each looked-up contact row to that contact's photo
	final RowMapper<Drawable> MESSAGE_ROW_MAPPER = new RowMapper<Drawable>() {
		@Override
		public Drawable mapRow(Cursor dataCursor) {
			try {
				// The _id column of the lookup projection holds the contact ID used to open the
				// photo.
				long callerId = dataCursor.getLong(dataCursor.getColumnIndex("_id"));
				return getPhoto(callerId);
			} catch (IOException e) {
				// A failed photo read is printed and mapped to null, so query moves on to the next
				// matching contact.
				e.printStackTrace();
			}
			return null;
		}
	};

	private BitmapDrawable getPhoto(long callerId) throws IOException {
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
		// Builds the contact's content URI, for example CONTENT_URI plus "/42" for ID 42, which is
		// the form openContactPhotoInputStream takes.
		Uri contactPhotoUri = ContentUris.withAppendedId(contactUri, callerId);
		InputStream contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
				contactPhotoUri);
		// A contact without a photo gives a null stream and therefore a null result.
		if (contactPhotoStream == null) return null;
		try {
			return new BitmapDrawable(BitmapFactory.decodeStream(contactPhotoStream));
		} finally {
			contactPhotoStream.close();
		}
	}
}
