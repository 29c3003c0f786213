package com.valdetec.devicecarbon;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.valdetec.api.ApiServerSupport;
import com.valdetec.devicecarbon.features.AccountSyncFeature;
import com.valdetec.framework.pubsub.BrokerPlugin;
import com.valdetec.stubs.StubApiServer;
import com.valdetec.util.KeyValueStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import roboguice.RoboGuice;

/**
 * Does the phone's part for the app under Robolectric: the run's stand-in cloud, DeviceCarbonService created
 * when first needed and its binder handed to whoever binds it, each intent started for it delivered to
 * onStartCommand, and the main looper run. It records every uri the broker publishes.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> published = new ArrayList<String>();
    /** Intents started for other services than DeviceCarbonService (e.g. the push REGISTER request). */
    public final List<Intent> startedElsewhere = new ArrayList<Intent>();
    private ServiceController<DeviceCarbonService> service;
    private int startId;
    /** The last host made: a new test's host stops it, so no service of an earlier test runs on. */
    private static AppHost current;
    private AppenderBase<ILoggingEvent> recorder;

    public AppHost() {
        if (current != null) {
            current.stopQuietly();
        }
        current = this;
        cloud();
        PhoneProviders.install();
        // the app's own stores, bound to this test's context before a thread left over from an earlier test opens them
        Robolectric.setupContentProvider(com.valdetec.devicecarbon.settings.CarbonSettingsContentProvider.class,
                com.valdetec.devicecarbon.settings.CarbonSettingsContentProvider.class.getName());
        Robolectric.setupContentProvider(com.valdetec.devicecarbon.signatures.CarbonSignatureContentProvider.class,
                com.valdetec.devicecarbon.signatures.CarbonSignatureContentProvider.class.getName());
        Robolectric.setupContentProvider(com.valdetec.reliabledelivery.ReliableDeliveryRequestContentProvider.class,
                com.valdetec.reliabledelivery.ReliableDeliveryRequestContentProvider.class.getName());
        PhoneContacts.install();
        Logger broker = (Logger) LoggerFactory.getLogger(BrokerPlugin.class);
        recorder = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                String message = event.getFormattedMessage();
                if (message.startsWith("publish: ")) {
                    synchronized (published) {
                        published.add(message.substring(9).split(" ")[0]);
                    }
                }
            }
        };
        recorder.start();
        broker.addAppender(recorder);
        broker.setLevel(ch.qos.logback.classic.Level.DEBUG);
    }

    /** The app's settings store, as its features have it injected. */
    public KeyValueStore<String, String> settings() {
        return RoboGuice.getInjector(app).getInstance(
                Key.get(new TypeLiteral<KeyValueStore<String, String>>() {}, Names.named("settings")));
    }

    /** How many intents with the action were started for other services than DeviceCarbonService. */
    public long startedElsewhere(String action) {
        return startedElsewhere.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** The stand-in cloud of this run (one per JVM: ApiConnectionConfiguration reads its hosts once). */
    public static StubApiServer cloud() {
        try {
            return ApiServerSupport.server();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DeviceCarbonService service() {
        if (service == null) {
            service = Robolectric.buildService(DeviceCarbonService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceCarbonService.class),
                    service.get().onBind(new Intent(app, DeviceCarbonService.class)));
        }
        return service.get();
    }

    /** Runs the main looper and hands started intents to the service, for the given time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            fireDueAlarms();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && DeviceCarbonService.class.getName().equals(intent.getComponent().getClassName())) {
                    service().onStartCommand(intent, 0, ++startId);
                } else {
                    startedElsewhere.add(intent);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The phone's AlarmManager: fires each alarm whose (wall-clock) time has come, as the app set them. */
    private void fireDueAlarms() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    public boolean published(String uri) {
        synchronized (published) {
            return published.contains(uri);
        }
    }

    /** Runs the app in steps until the condition holds or the time is up; returns the condition's last value. */
    public boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            run(100);
        }
        return holds;
    }

    /** A signed-up phone: the line number set, a session opened at the stand-in and its key in the settings store. */
    public String signIn(String number) {
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setLine1Number(number);
        String key = cloud().newSession(number);
        new com.valdetec.devicecarbon.settings.CarbonSettingsKeyValueStore(app).put("sessionKey", key);
        return key;
    }

    /** A signed-up phone whose service has started and finished its first message sync; returns the session key. */
    public String startSignedIn(String number) throws InterruptedException {
        String key = signIn(number);
        service();
        if (!until(() -> published("/carbon/message/synced"), 60000)) {
            throw new AssertionError("the first message sync did not finish");
        }
        return key;
    }

    /** The descriptors the stand-in received under the session, parsed back with the app's own parser. */
    public static List<com.valdetec.carbon.CarbonDescriptor> carbons(String key) throws Exception {
        List<com.valdetec.carbon.CarbonDescriptor> result = new ArrayList<com.valdetec.carbon.CarbonDescriptor>();
        for (String xml : cloud().getCarbons(key)) {
            com.valdetec.api.dto.CarbonEvent event = new com.valdetec.api.dto.CarbonEvent();
            event.carbonDescriptor = xml;
            result.addAll(com.valdetec.util.CarbonDescriptorCarbonEventConverter.getInstance().convert(event));
        }
        return result;
    }

    /** What the phone does: SMS_RECEIVED with one GSM SMS-DELIVER pdu (UCS-2 body), and its SMS app files it in the inbox. */
    public void receiveSms(String from, String body) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("protocol", 0);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] timestamp = {0x62, 0x21, 0x61, (byte) 0x91, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    /**
     * Destroys the service (call it in @After), so its threads do not run on into the next test's stores, and ends
     * the "process": no Android account left, and AccountSyncFeature's per-process name cache cleared.
     */
    public void stop() throws InterruptedException {
        ((Logger) LoggerFactory.getLogger(BrokerPlugin.class)).detachAppender(recorder);
        if (service != null) {
            service.destroy();
            service = null;
            Thread.sleep(500); // lets calls already in flight end
        }
        AccountManager accounts = AccountManager.get(app);
        for (Account account : accounts.getAccountsByType("com.valdetec.account")) {
            accounts.removeAccountExplicitly(account);
        }
        ReflectionHelpers.setStaticField(AccountSyncFeature.class, "account", null);
        ReflectionHelpers.setStaticField(AccountSyncFeature.class, "mobileNumber", null);
    }

    private void stopQuietly() {
        try {
            stop();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
