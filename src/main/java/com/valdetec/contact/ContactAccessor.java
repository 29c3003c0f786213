/*
 * Abstract contact writer: subclasses save or update one contact from a name, first and last
 * names, phone number, phone type code and image URL. getInstance builds the subclass once by
 * reflection, chooses it by platform level, and caches it in sInstance for later calls.
 */
package com.valdetec.contact;

import android.content.Context;
import android.os.Build;

public abstract class ContactAccessor {

    public abstract void saveContact(Context context, String name, String firstName, String lastName, String phoneNo, String phoneType, String imageUrl);

    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance() {
        if (sInstance == null) {
            String className;
            // Levels up to DONUT (API 4) get the old Contacts provider class. Later levels get the
            // ContactsContract one.
            if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.DONUT)
                className = "com.valdetec.contact.ContactAccessorOldApi";
            else
                className = "com.valdetec.contact.ContactAccessorNewApi";
            try {
                Class<? extends ContactAccessor> clazz = Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                // Any failure to load or construct the class is rethrown unchecked. sInstance
                // stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public abstract void updateContact(Context context, String name, String firstName, String lastName, String phoneNo, String phoneType, String imageUrl);
}
