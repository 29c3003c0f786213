package com.valdetec.devicecarbon.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.valdetec.devicecarbon.AppHost;
import com.valdetec.devicecarbon.R;
import com.valdetec.stubs.StubApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.SharedPreferences;


/**
 * The preferences on xml/settings with the real service: each handled entry publishes its event (upload
 * logs all the way to logs/save); the checkboxes the jobs read through SharedPreferences hold their values.
 */
@RunWith(RobolectricTestRunner.class)
public class CarbonPreferencesActivityTest {

    private AppHost host;

    @After
    public void stopService() throws Exception {
        host.stop();
    }

    @Test
    public void entriesPublishTheirEvents() throws Exception {
        host = new AppHost();
        host.service();
        host.settings().put("mobileNumber", "+12025550123");
        final int logsBefore = AppHost.cloud().getLogs(StubApiServer.NO_SESSION).size();
        CarbonPreferencesActivity activity = Robolectric.buildActivity(CarbonPreferencesActivity.class).setup().get();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertTrue(shared.getBoolean("PREF_KEY_CALL_LOGGING", false) && shared.getBoolean("PREF_KEY_CALL_ALERTS", false));
        assertEquals("(202) 555-0123", find(activity, R.string.key_pref_mobile_number).getTitle().toString());

        click(activity, R.string.key_pref_upload_contacts);
        click(activity, R.string.key_pref_download_contacts);
        click(activity, R.string.key_pref_foreground_service);
        click(activity, R.string.key_pref_upload_logs);
        click(activity, R.string.key_pref_link_contacts);
        assertFalse(find(activity, R.string.key_pref_upload_contacts).isEnabled() || find(activity, R.string.key_pref_download_contacts).isEnabled());
        click(activity, R.string.key_pref_link_contacts);
        assertTrue(find(activity, R.string.key_pref_upload_contacts).isEnabled());
        click(activity, R.string.key_pref_sms_verification);
        click(activity, R.string.key_pref_call_logging);
        click(activity, R.string.key_pref_call_alerts);
        assertFalse(shared.getBoolean("PREF_KEY_SMS_VERIFICATION", true) || shared.getBoolean("PREF_KEY_CALL_LOGGING", true)
                || shared.getBoolean("PREF_KEY_CALL_ALERTS", true));

        assertTrue(host.until(() -> AppHost.cloud().getLogs(StubApiServer.NO_SESSION).size() >= logsBefore + 3, 60000));
        for (String uri : new String[] {"/account/contact/upload", "/account/contact/sync", "/carbon/service/foreground",
                "/carbon/logs", "/account/remove", "/account/add"}) {
            assertTrue(uri, host.published(uri));
        }
    }

    private static Preference find(CarbonPreferencesActivity activity, int key) {
        return activity.findPreference(activity.getString(key));
    }

    private static void click(CarbonPreferencesActivity activity, int key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ReflectionHelpers.callInstanceMethod(find(activity, key), "performClick", ClassParameter.from(PreferenceScreen.class, screen));
    }
}
