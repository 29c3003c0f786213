package com.valdetec.devicecarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdetec.devicecarbon.activity.ConsumerMainActivity;
import com.valdetec.devicecarbon.connection.ConnectionManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

/**
 * The account and session jobs from the start, through the real service and configuration,
 * against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String NUMBER = "+12065550123";

    private AppHost host;
    private KeyValueStore<String, String> settings;
    private StubApiServer cloud;

    @Before
    public void setUp() {
        host = new AppHost();
        cloud = AppHost.cloud();
        settings = host.settings();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void signUpBySmsAndTheKeyReachesItsListeners() throws Exception {
        sim("8901", "3101", NUMBER);
        int sent = outbox().size();
        host.service();
        final ConsumerMainActivity main = Robolectric.buildActivity(ConsumerMainActivity.class).setup().get();
        await(() -> outbox().size() > sent);
        StubApiServer.Sms verify = outbox().get(sent);
        // the first start stored the SIM, and the number came from it
        assertEquals("8901", settings.get("SIM_SERIAL_NUMBER"));
        assertEquals("3101", settings.get("SUBSCRIBER_ID"));
        assertEquals(NUMBER, settings.get("mobileNumber"));
        assertEquals("foreground off by default", "false", settings.get("FOREGROUND_SERVICE_ENABLED"));

        sms(verify.from, ".signup verify 000000");
        await(() -> settings.get("SESSION_CHALLENGE_SECRET") != null);
        host.run(1500);
        assertNull("a wrong code gets no key", settings.get("sessionKey"));

        sms(verify.from, verify.body);
        await(() -> settings.get("sessionKey") != null);
        final String key = settings.get("sessionKey");
        assertEquals(NUMBER, cloud.getSession(key).mobileNumber);

        // fan-out: connection manager, carbon enable, signals, push, Android account, main screen
        await(() -> Boolean.TRUE.equals(cloud.getSession(key).enabled) && cloud.getSession(key).clientId != null);
        assertEquals(Integer.valueOf(1), cloud.getSession(key).version);
        assertEquals(key, RoboGuice.getInjector(host.app).getInstance(ConnectionManager.class).getSessionKey());
        assertTrue(host.startedElsewhere("com.google.android.c2dm.intent.REGISTER") > 0);
        final AccountManager accounts = AccountManager.get(host.app);
        await(() -> accounts.getAccountsByType("com.valdetec.account").length == 1);
        Account account = accounts.getAccountsByType("com.valdetec.account")[0];
        assertEquals(NUMBER, account.name);
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.contacts"));
        assertEquals(host.app.getString(R.string.initial_session_done),
                ((TextView) main.findViewById(R.id.session_status_text)).getText().toString());

        // the preference "link contacts" off removes the account
        CarbonPreferencesActivity preferences = Robolectric.buildActivity(CarbonPreferencesActivity.class).setup().get();
        host.run(500);
        click(preferences, R.string.key_pref_link_contacts, false);
        await(() -> accounts.getAccountsByType("com.valdetec.account").length == 0);
    }

    @Test
    public void anotherSimResetsTheAccount() throws Exception {
        String key = cloud.newSession(NUMBER);
        settings.put("SIM_SERIAL_NUMBER", "8901");
        settings.put("SUBSCRIBER_ID", "3101");
        settings.put("sessionKey", key);
        settings.put("mobileNumber", NUMBER);
        settings.put("SIGNUP_ATTEMPTS", "2");
        CarbonSignature signature = new CarbonSignature();
        signature.messageId = 1;
        signature.handsetKey = "hk";
        signature.body = "hi";
        signature.type = CarbonSignature.SMS_TYPE;
        signature.friendHandset = "+12065550111";
        signature.direction = CarbonSignature.INCOMING;
        signature.date = System.currentTimeMillis();
        CarbonSignatureDataProvider.put(host.app, signature);
        assertEquals(1, CarbonSignatureDataProvider.listByHandsetKey(host.app, "hk").size());
        sim("8902", "3101", null);

        host.service();
        await(() -> host.published("/account/unauthenticated"));
        host.run(500);
        assertNull(settings.get("sessionKey"));
        assertNull(settings.get("mobileNumber"));
        assertNull(settings.get("SIGNUP_ATTEMPTS"));
        List<CarbonSignature> left = CarbonSignatureDataProvider.listByHandsetKey(host.app, "hk");
        assertTrue(left == null || left.isEmpty());
        assertNull(RoboGuice.getInjector(host.app).getInstance(ConnectionManager.class).getSessionKey());
        // The clear reaches carbon enable, whose "false" goes out under the old session.
        await(() -> Boolean.FALSE.equals(cloud.getSession(key).enabled));

        // signed up again on the new SIM, the next start keeps the new session
        host = new AppHost();
        String again = host.startSignedIn(NUMBER);
        assertEquals(again, settings.get("sessionKey"));
    }

    @Test
    public void mainScreenAsksForTheNumberUntilItIsValid() throws Exception {
        sim("8901", "3101", null);
        host.service();
        Robolectric.buildActivity(ConsumerMainActivity.class).setup();
        host.run(1000);
        for (String entry : new String[] {"", "123", "2065550199"}) {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("prompt for \"" + entry + "\"", prompt.isShowing());
            ((EditText) prompt.findViewById(R.id.etMobilePrompt)).setText(entry);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(300);
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("+12065550199", settings.get("mobileNumber"));
        await(() -> host.published("/carbon/session/request"));
    }

    @Test
    public void challengeIsThrottledAndStopsAfterTheAttemptLimit() throws Exception {
        sim("8901", "3101", NUMBER);
        settings.put("SIGNUP_ATTEMPTS", "3");
        int sent = outbox().size();
        host.service();
        await(() -> outbox().size() > sent);
        assertEquals("4", settings.get("SIGNUP_ATTEMPTS"));

        int enqueued = count("/delivery/enqueue");
        host.service().publish("/carbon/session/request");
        host.run(1000);
        assertEquals("within 3 minutes", enqueued, count("/delivery/enqueue"));

        settings.put("LAST_SESSION_CHALLENGE", String.valueOf(System.currentTimeMillis() - 4 * 60 * 1000L));
        host.service().publish("/carbon/session/request");
        await(() -> host.published("/carbon/logs"));
        assertEquals(sent + 1, outbox().size());
        assertEquals(Boolean.FALSE, host.app.getSharedPreferences(host.app.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getAll().get("PREF_KEY_SMS_VERIFICATION"));
    }

    @Test
    public void signupDoneSmsGivesTheKeyOnlyFromAValdetecNumber() throws Exception {
        sim("8901", "3101", null);
        host.service();
        host.run(500);
        sms("+12065550111", ".signup done 12065550123 STRANGER");
        host.run(2000);
        assertTrue(host.published("/android/sms/received"));
        assertNull(settings.get("sessionKey"));
        String key = cloud.newSession(NUMBER);
        sms(StubApiServer.SMS_SENDER, ".signup done 12065550123 " + key);
        await(() -> key.equals(settings.get("sessionKey")));
        assertTrue(host.published("/account/authenticated"));
    }

    @Test
    public void foregroundFollowsTheSettingAndThePreferenceAndANewVersionIsEnabled() throws Exception {
        String key = cloud.newSession(NUMBER);
        settings.put("sessionKey", key);
        settings.put("VERSION", "0");
        settings.put("FOREGROUND_SERVICE_ENABLED", "true");
        sim("8901", "3101", NUMBER);
        DeviceCarbonService service = host.service();
        await(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(313, shadowOf(service).getLastForegroundNotificationId());
        await(() -> Boolean.TRUE.equals(cloud.getSession(key).enabled));
        assertEquals(Integer.valueOf(1), cloud.getSession(key).version);

        CarbonPreferencesActivity preferences = Robolectric.buildActivity(CarbonPreferencesActivity.class).setup().get();
        host.run(500);
        click(preferences, R.string.key_pref_foreground_service, false);
        await(() -> shadowOf(service).isForegroundStopped());
        assertEquals("the toggle is stored", "false", settings.get("FOREGROUND_SERVICE_ENABLED"));
    }

    private void click(CarbonPreferencesActivity activity, int key, boolean checked) throws Exception {
        CheckBoxPreference preference = (CheckBoxPreference) activity.findPreference(activity.getString(key));
        preference.setChecked(checked);
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), preference);
        host.run(200);
    }

    private void sim(String serial, String subscriber, String number) {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber(serial);
        shadowOf(telephony).setSubscriberId(subscriber);
        shadowOf(telephony).setLine1Number(number);
        shadowOf(telephony).setSimCountryIso("us");
    }

    private int count(String uri) {
        int n = 0;
        synchronized (host.published) {
            for (String published : host.published) {
                n += uri.equals(published) ? 1 : 0;
            }
        }
        return n;
    }

    private void await(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", host.until(condition, 60000));
    }

    /** The verification SMS the stand-in sent to NUMBER. */
    private List<StubApiServer.Sms> outbox() {
        List<StubApiServer.Sms> result = new ArrayList<StubApiServer.Sms>();
        for (StubApiServer.Sms sms : cloud.getOutbox()) {
            if (NUMBER.equals(sms.to)) {
                result.add(sms);
            }
        }
        return result;
    }

    /** The phone's part: the SMS arrives (SMS_RECEIVED) and is filed in the inbox. */
    private void sms(String from, String body) throws Exception {
        host.receiveSms(from, body);
        host.run(200);
    }
}
