package com.valdetec.devicecarbon.features.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.Preference;
import android.telephony.TelephonyManager;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.contact.ContactInfo;
import com.valdetec.devicecarbon.AppHost;
import com.valdetec.devicecarbon.PhoneContacts;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.preferences.CarbonPreferencesActivity;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.stubs.StubApiServer;
import com.valdetec.util.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;


/**
 * The sync jobs from the start, through the real service and configuration, against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final String NUMBER = "+12065550123";

    private AppHost host;
    private StubApiServer cloud;
    private KeyValueStore<String, String> settings;
    private String key;

    @Before
    public void setUp() {
        host = new AppHost();
        cloud = AppHost.cloud();
        settings = host.settings();
        key = host.signIn(NUMBER);
        settings.put("SIM_SERIAL_NUMBER", "8901");
        settings.put("SUBSCRIBER_ID", "3101");
        settings.put("mobileNumber", NUMBER);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber("8901");
        shadowOf(telephony).setSubscriberId("3101");
        shadowOf(telephony).setSimCountryIso("us");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void messagesAndTextersGoUpOnceAndAllContactsWhenAsked() throws Exception {
        sms("inbox", "(206) 555-0101", "hello there", 1000, 0);
        sms("sent", "2065550102", "on my way", 2000, 1);
        sms("inbox", "12345", "your code 42", 3000, 1);
        sms("inbox", "(206) 555-0123", "note to self", 4000, 1);
        sms("inbox", "9230", "blacklisted sender", 5000, 1);
        PhoneContacts.add("Ann Lee", "(206) 555-0101");
        PhoneContacts.add("Bob", "2065550102");
        PhoneContacts.add("Me", "(206) 555-0123");
        PhoneContacts.add("Quiet Carl", "206 555 0104");
        PhoneContacts.add("No Number");
        host.service();
        await(() -> host.published("/carbon/message/synced") && host.published("/carbon/contact/synced"));
        await(() -> syncs(AppHost.carbons(key)).size() == 5);

        List<CarbonDescriptor> messages = new ArrayList<CarbonDescriptor>();
        List<ContactInfo> contacts = null;
        for (CarbonDescriptor carbon : syncs(AppHost.carbons(key))) {
            if (carbon.getContacts().isEmpty()) {
                messages.add(carbon);
            } else {
                contacts = carbon.getContacts();
            }
        }
        assertEquals(4, messages.size());
        TreeSet<String> friends = new TreeSet<String>();
        for (CarbonDescriptor message : messages) {
            friends.add(message.getSourceHandset() != null ? message.getSourceHandset() : message.getDestinationHandset());
            assertEquals(1, tracked(message.getHandsetKey()).size());
        }
        assertEquals("[+12065550101, +12065550102, +12065550123, 12345]", friends.toString());
        assertEquals("the active texters, not the owner", "[+12065550101, +12065550102]", numbers(contacts));
        assertEquals("true", settings.get("messagesSynced"));
        assertEquals("true", settings.get("contactsSynced"));

        // again on the next authentication: nothing more goes up
        host.service().publish("/signals/authenticated");
        host.run(2000);
        assertEquals(5, syncs(AppHost.carbons(key)).size());

        // the preference "upload contacts": every contact with a number
        CarbonPreferencesActivity preferences = Robolectric.buildActivity(CarbonPreferencesActivity.class).setup().get();
        Preference upload = preferences.findPreference(preferences.getString(R.string.key_pref_upload_contacts));
        preferences.onPreferenceTreeClick(preferences.getPreferenceScreen(), upload);
        await(() -> syncs(AppHost.carbons(key)).size() == 6);
        List<CarbonDescriptor> all = syncs(AppHost.carbons(key));
        assertEquals("[+12065550101, +12065550102, +12065550104]", numbers(all.get(all.size() - 1).getContacts()));
    }

    @Test
    public void cloudContactsAreWrittenUnderTheAccount() throws Exception {
        for (int i = 0; i < 26; i++) {
            cloud.addContact(key, "First" + i, "Last", "+1206555" + (2000 + i), null);
        }
        cloud.addContact(key, "Mail", "Person", "+12065553000", "mail@example.com");
        cloud.addContact(key, "Short", "Code", "20000123", null);
        cloud.addContact(key, "Two", "Numbers", "+12065553001,+12065553002", null);
        cloud.addContact(key, "Sip", "Address", "sip:someone", null);
        cloud.addContact(key, null, null, "+12065553003", null);
        host.service();
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(host.app);
        await(() -> accounts.getAccountsByType("com.valdetec.account").length == 1);

        CarbonPreferencesActivity preferences = Robolectric.buildActivity(CarbonPreferencesActivity.class).setup().get();
        Preference download = preferences.findPreference(preferences.getString(R.string.key_pref_download_contacts));
        preferences.onPreferenceTreeClick(preferences.getPreferenceScreen(), download);
        await(() -> count("SELECT _id FROM raw_contacts WHERE account_type = 'com.valdetec.account'") == 27);
        host.run(1000);
        assertEquals(27, count("SELECT _id FROM raw_contacts WHERE account_type = 'com.valdetec.account' AND account_name = ?",
                accounts.getAccountsByType("com.valdetec.account")[0].name));
        assertEquals(27, count("SELECT _id FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2'"));
        assertEquals(1, count("SELECT _id FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2' AND data1 = '+12065552025'"));
        assertEquals(1, count("SELECT _id FROM data WHERE mimetype = 'vnd.android.cursor.item/name' AND data2 = 'Mail' AND data3 = 'Person'"));
        assertEquals(1, count("SELECT _id FROM data WHERE mimetype = 'vnd.android.cursor.item/email_v2' AND data1 = 'mail@example.com'"));
        assertEquals(0, count("SELECT _id FROM data WHERE data1 LIKE '%,%' OR data1 LIKE '%:%' OR data1 = '20000123'"));
        assertNotNull(settings.get("LAST_CONTACT_SYNC"));

        // the periodic sync (the system binds the sync adapter and runs its sync for the account) waits 30 days,
        // then updates, adds and deletes
        cloud.addContact(key, "Renamed", "Last", "+12065552000", null);
        cloud.addContact(key, "New", "One", "+12065553004", null);
        cloud.addContact(key, "First1", "Last", "+12065552001", null).deleted = true;
        cloud.putFace("+12065552002", null, null, new byte[] {1, 2, 3});
        assertNotNull(bind("android.accounts.AccountAuthenticator"));
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter"));
        Account account = accounts.getAccountsByType("com.valdetec.account")[0];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, "com.android.contacts", account, new Bundle());
        host.run(2000);
        assertEquals(0, count("SELECT _id FROM data WHERE data1 = '+12065553004'"));
        settings.put("LAST_CONTACT_SYNC", String.valueOf(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
        adapter.startSync(null, "com.android.contacts", account, new Bundle());
        await(() -> count("SELECT _id FROM data WHERE data1 = '+12065553004'") == 1);
        host.run(500);
        assertEquals(27, count("SELECT _id FROM raw_contacts"));
        assertEquals(1, count("SELECT _id FROM data WHERE data2 = 'Renamed' AND raw_contact_id ="
                + " (SELECT raw_contact_id FROM data WHERE data1 = '+12065552000')"));
        assertEquals(0, count("SELECT _id FROM data WHERE data1 = '+12065552001'"));
        assertEquals("a face image new to a stored contact is added", 1, count("SELECT _id FROM data WHERE data15 IS NOT NULL"
                + " AND raw_contact_id = (SELECT raw_contact_id FROM data WHERE data1 = '+12065552002')"));
    }

    @Test
    public void aContactSyncTheCloudRefusedRunsAgainOnTheNextSync() throws Exception {
        cloud.addContact(key, "Ann", "Lee", "+12065552000", null);
        host.service();
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(host.app);
        await(() -> accounts.getAccountsByType("com.valdetec.account").length == 1 && settings.get("SUBSCRIBED_CLIENT_ID") != null);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter"));
        Account account = accounts.getAccountsByType("com.valdetec.account")[0];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        cloud.setDown(true);
        try {
            adapter.startSync(null, "com.android.contacts", account, new Bundle());
            host.run(2000);
        } finally {
            cloud.setDown(false);
        }
        adapter.startSync(null, "com.android.contacts", account, new Bundle());
        await(() -> count("SELECT _id FROM data WHERE data1 = '+12065552000'") == 1);
    }

    @Test
    public void readAndDeleteOnThePhoneGoUpAsUpdates() throws Exception {
        Uri read = sms("inbox", "2065550101", "read me", 1000, 0);
        Uri gone = sms("inbox", "2065550102", "delete me", 2000, 1);
        sms("inbox", "2065550103", "keep me", 3000, 1);
        host.service();
        await(() -> syncs(AppHost.carbons(key)).size() == 3);

        ContentValues values = new ContentValues();
        values.put("read", 1);
        host.app.getContentResolver().update(read, values, null, null);
        host.app.getContentResolver().delete(gone, null, null);
        await(() -> updates().size() == 2, 90000);
        for (CarbonDescriptor update : updates()) {
            assertTrue(update.getCarbonTags().contains(CarbonTag.READ));
            assertEquals(update.getBody().equals("delete me"), update.getCarbonTags().contains(CarbonTag.DELETED));
        }
        assertEquals(1, tracked(keyOf("read me")).get(0).read);
        assertTrue(tracked(keyOf("delete me")).isEmpty());
    }

    @Test
    public void readAndDeleteFromTheCloudApplyToThePhone() throws Exception {
        Uri unread = sms("inbox", "2065550101", "read me", 1000, 0);
        Uri gone = sms("inbox", "2065550102", "delete me", 2000, 1);
        Uri locked = sms("inbox", "2065550103", "locked one", 3000, 1);
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        host.app.getContentResolver().update(locked, lock, null, null);
        host.service();
        await(() -> syncs(AppHost.carbons(key)).size() == 3);
        Uri later = sms("inbox", "+12065550104", "not tracked yet", 4000, 1);

        signal("read", carbon("UPDATE", "READ", keyOf("read me"), "+12065550101", "read me"));
        await(() -> 1 == column(unread, "read"));
        signal("delete", carbon("UPDATE", "DELETED", keyOf("delete me"), "+12065550102", "delete me")
                + carbon("UPDATE", "DELETED", keyOf("locked one"), "+12065550103", "locked one")
                + carbon("UPDATE", "DELETED", "unknown", "+12065550104", "not tracked"));
        await(() -> column(gone, "read") == null && column(later, "read") == null);
        assertEquals(Integer.valueOf(1), column(locked, "locked"));
        assertTrue(tracked(keyOf("delete me")).isEmpty());
    }

    private static String carbon(String action, String tag, String handsetKey, String from, String body) {
        return "<carbon><action>" + action + "</action><tag>INCOMING</tag><tag>" + tag + "</tag><handsetKey>" + handsetKey
                + "</handsetKey><sourceHandset>" + from + "</sourceHandset><friendHandset>" + from + "</friendHandset><body>" + body + "</body></carbon>";
    }

    private void signal(String event, String carbons) throws Exception {
        String xml = "<carbons>" + carbons + "</carbons>";
        await(() -> cloud.pushSignal(key, event, xml));
    }

    /** The handset key the cloud got for a message (handset keys are random). */
    private String keyOf(String body) throws Exception {
        for (CarbonDescriptor carbon : AppHost.carbons(key)) {
            if (body.equals(carbon.getBody())) {
                return carbon.getHandsetKey();
            }
        }
        throw new AssertionError(body);
    }

    private List<CarbonSignature> tracked(String handsetKey) {
        List<CarbonSignature> tracked = CarbonSignatureDataProvider.listByHandsetKey(host.app, handsetKey);
        return tracked == null ? new ArrayList<CarbonSignature>() : tracked;
    }

    private List<CarbonDescriptor> updates() throws Exception {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        for (CarbonDescriptor carbon : AppHost.carbons(key)) {
            if (carbon.getAction() == CarbonAction.UPDATE) {
                result.add(carbon);
            }
        }
        return result;
    }

    private static List<CarbonDescriptor> syncs(List<CarbonDescriptor> carbons) {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        for (CarbonDescriptor carbon : carbons) {
            if (carbon.getAction() == CarbonAction.SYNC) {
                result.add(carbon);
            }
        }
        return result;
    }

    private static String numbers(List<ContactInfo> contacts) {
        TreeSet<String> numbers = new TreeSet<String>();
        for (ContactInfo contact : contacts) {
            numbers.add(contact.getMobileNumber());
        }
        return numbers.toString();
    }

    /** The system's part: the service the manifest declares for the action, created and bound. */
    private IBinder bind(String action) throws Exception {
        Intent intent = new Intent(action).setPackage(host.app.getPackageName());
        String name = host.app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get().onBind(intent);
    }

    private static int count(String sql, String... args) {
        Cursor cursor = PhoneContacts.query(sql, args);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private Integer column(Uri uri, String name) {
        Cursor cursor = host.app.getContentResolver().query(uri, new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Uri sms(String box, String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        return host.app.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    /** 40 s: a delivery enqueued in the same millisecond as its flush waits for the 30 s retry (see notes). */
    private void await(Callable<Boolean> condition) throws Exception {
        await(condition, 60000);
    }

    private void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }
}
