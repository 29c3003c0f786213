package com.valdetec.devicecarbon;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test fixture: the phone's contacts provider (com.android.contacts), which Robolectric lacks, with only the paths and
 * columns the app uses: raw_contacts, data (insert/update/delete, also through applyBatch with back references),
 * contacts, data/phones and phone_lookup/&lt;number&gt;. One contact per raw contact (no aggregation, contact_id = raw
 * contact _id); display_name is the name row's display name or its given and family names. A delete of a raw contact
 * removes its data rows. Tests add the phone's own contacts with {@link #add}.
 */
public class PhoneContacts extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String DISPLAY_NAME = "(SELECT coalesce(n.data1, trim(coalesce(n.data2, '') || ' ' || coalesce(n.data3, '')))"
            + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "' LIMIT 1)";
    private static final String CONTACTS = "(SELECT r._id AS _id, " + DISPLAY_NAME + " AS display_name,"
            + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "') AS has_phone_number"
            + " FROM raw_contacts r)";
    private static final String PHONES = "(SELECT d._id AS _id, d.raw_contact_id AS contact_id, d.raw_contact_id AS raw_contact_id,"
            + " d.data1 AS data1, d.data1 AS number, d.data2 AS data2, " + DISPLAY_NAME + " AS display_name"
            + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d.mimetype = '" + PHONE + "')";

    private static SQLiteDatabase db;

    /** Gives the current Robolectric application an empty contacts provider. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                + " sourceid TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                + " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
    }

    /** The phone's own contact (no account): a name row and one mobile number row per number; returns its id. */
    public static long add(String displayName, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.putNull("account_type");
        long id = db.insert("raw_contacts", null, raw);
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", id);
        name.put("mimetype", NAME);
        name.put("data1", displayName);
        db.insert("data", null, name);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("raw_contact_id", id);
            phone.put("mimetype", PHONE);
            phone.put("data1", number);
            phone.put("data2", 2);
            db.insert("data", null, phone);
        }
        return id;
    }

    /** Rows of a raw query, for assertions. */
    public static Cursor query(String sql, String... args) {
        return db.rawQuery(sql, args);
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ("raw_contacts".equals(s.get(0))) {
            return "raw_contacts";
        }
        if ("contacts".equals(s.get(0))) {
            return CONTACTS;
        }
        if ("data".equals(s.get(0)) && s.size() > 1 && "phones".equals(s.get(1))) {
            return PHONES;
        }
        if ("data".equals(s.get(0))) {
            return "data";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + id;
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            // the phone matches numbers on their last 7 digits at most, as PhoneNumberUtils.compare does loosely
            String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
            String tail = digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
            return db.query(PHONES, projection, "replace(replace(replace(replace(replace(number, ' ', ''), '-', ''), '(', ''),"
                    + " ')', ''), '+', '') LIKE ?", new String[]{"%" + tail}, null, null, sortOrder);
        }
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), selectionArgs);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
