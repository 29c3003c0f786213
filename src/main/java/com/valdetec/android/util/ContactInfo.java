/*
 * Holds one contact's ids, names, photo and phone list, and converts the ids and names to and from
 * a small JSON object. Name getters fill gaps lazily and cache what they derive in the fields: the
 * display name is joined from the first and last names, and those two are split from the display
 * name. Equality and hashing use only the two ids. The Bitmap is transient, so Java serialization
 * drops it, and the JSON carries neither photo nor phones.
 */
package com.valdetec.android.util;

import android.graphics.Bitmap;

import com.valdetec.util.StringUtil;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class ContactInfo implements Serializable, Jsonable {
    private static final long serialVersionUID = 1L;

    /**
     * Short JSON keys shared by both toJson methods and toContactInfo; the writer and the reader
     * must use the same strings.
     */
    private static final String RAW_CONTACT_ID = "rcid";
    private static final String CONTACT_ID = "cid";
    private static final String DISPLAY_NAME = "dn";
    private static final String FIRST_NAME = "fn";
    private static final String LAST_NAME = "ln";
    private static final String SPACE = " ";

    private int rawContactId;
    private int contactId;
    private String displayName;
    private String firstName;
    private String lastName;
    private transient Bitmap image;
    private List<PhoneInfo> phoneInfoList;

    /**
     * Leaves every field at its default; toContactInfo fills it through the setters.
     */
    public ContactInfo() {
        super();
    }

    public ContactInfo(int rawContactId, int contactId, String displayName, String firstName, String lastName,
                       Bitmap image, List<PhoneInfo> phone) {
        super();
        this.rawContactId = rawContactId;
        this.contactId = contactId;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.image = image;
        this.phoneInfoList = phone;
    }

    public int getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(int rawContactId) {
        this.rawContactId = rawContactId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    /**
     * A stored name wins; otherwise first and last are joined with a space, and a last name equal
     * to the first is dropped. For example "Ann" and "Lee" give "Ann Lee", while "Ann" and "Ann"
     * give "Ann". The result is cached, so later changes to the parts are not reflected here.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }

        displayName = firstName;

        // With no last name the result is the first name, which may itself be null.
        if (lastName == null) {
            return displayName;
        }

        if (displayName != null) {
            if (!displayName.equals(lastName)) {
                displayName = displayName + SPACE + lastName;
            }
        } else {
            displayName = lastName;
        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * When firstName is null, splits displayName at the first space only: "Ann Marie Lee" gives
     * first "Ann" and last "Marie Lee". A name with no space sets only firstName. displayName must
     * be non-null on this path, since split is called on it.
     */
    public String getFirstName() {
        if (firstName != null) {
            return firstName;
        }

        String[] parsed = displayName.split(SPACE, 2);

        if (parsed.length > 0) {
            firstName = parsed[0];
        }

        // A second part overwrites lastName even if one was already set.
        if (parsed.length > 1) {
            lastName = parsed[1];
        }
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Same split as getFirstName, so "Ann" alone leaves lastName null and returns null. The first
     * part overwrites firstName even when firstName already had a value.
     */
    public String getLastName() {
        if (lastName != null) {
            return lastName;
        }

        String[] parsed = displayName.split(SPACE, 2);

        if (parsed.length > 0) {
            firstName = parsed[0];
        }

        if (parsed.length > 1) {
            lastName = parsed[1];
        }

        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public List<PhoneInfo> getPhoneInfoList() {
        return phoneInfoList;
    }

    public void setPhoneInfoList(List<PhoneInfo> phoneInfoList) {
        this.phoneInfoList = phoneInfoList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactInfo that = (ContactInfo) o;

        if (contactId != that.contactId) return false;
        if (rawContactId != that.rawContactId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two ids that equals compares, e.g. rawContactId 2 and contactId 5 give
        // 31 * 2 + 5 = 67.
        int result = rawContactId;
        result = 31 * result + contactId;
        return result;
    }

    @Override
    public String toString() {
        return "ContactInfo{" +
                "rawContactId=" + rawContactId +
                ", contactId=" + contactId +
                ", displayName='" + displayName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", image=" + image +
                ", phone=" + phoneInfoList +
                '}';
    }

    @Override
    public String toJson() throws JSONException {
        JSONStringer js = new JSONStringer();
        js.object().key(RAW_CONTACT_ID)
                .value(rawContactId);
        js.key(CONTACT_ID)
                .value(contactId);
        js.key(DISPLAY_NAME)
                .value(displayName);
        js.key(FIRST_NAME)
                .value(firstName);
        js.key(LAST_NAME)
                .value(lastName).endObject();
        return js.toString();
    }

    /**
     * Same shape without the ids, so reading the result back gives 0 for both ids.
     */
    public static String toJson(String displayName, String firstName, String lastName) throws JSONException {
        JSONStringer js = new JSONStringer();
        js.object().key(DISPLAY_NAME)
                .value(displayName);
        js.key(FIRST_NAME)
                .value(firstName);
        js.key(LAST_NAME)
                .value(lastName).endObject();
        return js.toString();
    }

    public static ContactInfo toContactInfo(String json) throws JSONException {
        // Null or empty input gives null rather than an exception.
        if (StringUtil.isNullOrEmpty(json)) {
            return null;
        }

        JSONTokener tokener = new JSONTokener(json);
        // The cast fails with ClassCastException if the text holds a JSON array or a bare value
        // instead of an object.
        JSONObject jobj = (JSONObject) tokener.nextValue();
        ContactInfo contactInfo = new ContactInfo();
        // Missing keys become 0 for ids and "" for names through optInt and optString, and JSON
        // null names also become "", so read-back names are never null.
        contactInfo.setContactId(jobj.optInt(CONTACT_ID));
        contactInfo.setRawContactId(jobj.optInt(RAW_CONTACT_ID));
        contactInfo.setDisplayName(jobj.isNull(DISPLAY_NAME) ? "" : jobj.optString(DISPLAY_NAME));
        contactInfo.setFirstName(jobj.isNull(FIRST_NAME) ? "" : jobj.optString(FIRST_NAME));
        contactInfo.setLastName(jobj.isNull(LAST_NAME) ? "" : jobj.optString(LAST_NAME));

        return contactInfo;
    }

}
