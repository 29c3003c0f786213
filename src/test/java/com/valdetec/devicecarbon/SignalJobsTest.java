package com.valdetec.devicecarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.transport.xml.XmlCarbonSerializer;
import com.valdetec.devicecarbon.activity.ConsumerMainActivity;
import com.valdetec.devicecarbon.activity.SignalServerDisplayLogsActivity;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;
import com.valdetec.stubs.StubApiServer;
import com.valdetec.stubs.StubSignalServer;
import com.valdetec.util.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * The signal and push jobs from the start, through the real service and configuration,
 * against the stand-in cloud. Alarms are the app's clock: {@link #elapse} fires those due within a span.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalJobsTest {

    private static final String NUMBER = "+12065550142";

    private AppHost host;
    private StubApiServer cloud;
    private StubSignalServer signals;
    private KeyValueStore<String, String> settings;
    private ShadowAlarmManager alarms;
    private String key;

    @Before
    public void setUp() {
        host = new AppHost();
        cloud = AppHost.cloud();
        signals = cloud.getSignalServer();
        settings = host.settings();
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    @After
    public void tearDown() throws Exception {
        signals.setSilent(false);
        signals.setRefuseBind(null);
        cloud.refuseSubscribes(0);
        if (key != null) {
            configuration().getValdetecClient().getSignalProvider().disconnect();
        }
        host.stop();
    }

    @Test
    public void connectKeepAliveDispatchAndDisconnect() throws Exception {
        start();
        StubApiServer.Session session = cloud.getSession(key);
        assertEquals(Arrays.asList("carbon"), session.channels);
        assertEquals(session.clientId, settings.get("CLIENT_ID"));
        assertEquals(session.clientId, settings.get("SUBSCRIBED_CLIENT_ID"));
        assertNotNull(settings.get("TOKEN"));
        assertEquals("true", settings.get("CONNECTION"));
        assertTrue(host.published("/signals/connected") && host.published("/signals/connection/changed"));
        ConsumerMainActivity main = Robolectric.buildActivity(ConsumerMainActivity.class).setup().get();
        assertEquals("Connected", ((TextView) main.findViewById(R.id.connection_text)).getText().toString());

        // keep-alive every 13 minutes through the alarm scheduler; the bar and the logs menu ping too
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("sockets|keep-alive");
        assertEquals(13 * 60 * 1000L, keepAlive.getIntervalMs());
        int before = pings();
        alarms.fireAlarm(keepAlive);
        await(() -> pings() == before + 1);
        main.findViewById(R.id.connection_bar).performClick();
        await(() -> pings() == before + 2);
        SignalServerDisplayLogsActivity logs = Robolectric.buildActivity(SignalServerDisplayLogsActivity.class).setup().get();
        shadowOf(logs).clickMenuItem(R.id.mi_force_connect);
        await(() -> pings() == before + 3);
        elapse(31000);
        assertTrue("answered pings keep the connection", signals.isConnected(session.clientId));

        // a signal: "/signal/carbon/read" -> "/carbon/read" with the XML's descriptors, numbers in E.164
        final List<CarbonDescriptor> received = new ArrayList<CarbonDescriptor>();
        host.service().subscribe("/carbon/read", new Callback() {
            public void notify(String uri, EventData data) {
                received.addAll(EventDataUtil.getList(CarbonDescriptor.class, data));
            }
        });
        CarbonDescriptor read = new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.READ));
        read.setHandsetKey("hk-signal");
        read.setFriendHandset("(206) 867-5309");
        assertTrue(cloud.pushSignal(key, "read", new XmlCarbonSerializer().serialize(Arrays.asList(read)).get(0)));
        await(() -> received.size() == 1);
        assertTrue(host.published("/signals/received") && host.published("/signal/carbon/read"));
        assertEquals("hk-signal", received.get(0).getHandsetKey());
        assertEquals("+12068675309", received.get(0).getFriendHandset());

        // force disconnect from the logs menu: the socket closes, the pair is forgotten, keep-alives stop
        shadowOf(logs).clickMenuItem(R.id.mi_force_disconnect);
        await(() -> !signals.isConnected(session.clientId));
        await(() -> settings.get("CLIENT_ID") == null && settings.get("TOKEN") == null);
        assertNull(alarm("sockets|keep-alive"));

        // Connect from the logs menu pings: with no socket the phone connects, binds and subscribes again
        shadowOf(logs).clickMenuItem(R.id.mi_force_connect);
        await(() -> signals.isConnected(session.clientId) && session.clientId.equals(settings.get("SUBSCRIBED_CLIENT_ID")));
        await(() -> "Connected".equals(((TextView) main.findViewById(R.id.connection_text)).getText().toString()));
    }

    @Test
    public void refusedSubscribeServerDropAndUnansweredPingReconnect() throws Exception {
        cloud.refuseSubscribes(1);
        start();
        assertEquals("the refused subscribe was followed by a new connect", 0, cloud.refuseSubscribes(0));
        String clientId = cloud.getSession(key).clientId;
        assertEquals(clientId, settings.get("SUBSCRIBED_CLIENT_ID"));
        String token = settings.get("TOKEN");

        // the server drops the socket: the bar follows, and the reconnect strategy binds again with the same pair
        final ConsumerMainActivity main = Robolectric.buildActivity(ConsumerMainActivity.class).setup().get();
        assertTrue(signals.drop(clientId));
        await(() -> "Disconnected".equals(((TextView) main.findViewById(R.id.connection_text)).getText().toString()));
        elapse(5000);
        await(() -> signals.isConnected(clientId));
        await(() -> "Connected".equals(((TextView) main.findViewById(R.id.connection_text)).getText().toString()));
        assertEquals(clientId, settings.get("CLIENT_ID"));
        assertEquals(token, settings.get("TOKEN"));

        // a server that refuses the bind: the retries back off (2, 3, 5 s), and the bind accepted again connects
        signals.setRefuseBind("refused");
        assertTrue(signals.drop(clientId));
        long previous = 0;
        for (int i = 0; i < 3; i++) {
            ShadowAlarmManager.ScheduledAlarm retry = reconnect();
            long in = retry.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue("retry " + i + " in " + in + " ms", in > previous + 500);
            previous = in;
            alarms.fireAlarm(retry);
        }
        signals.setRefuseBind(null);
        elapse(16000);
        await(() -> signals.isConnected(clientId));

        // a ping without an answer: after 30 s the socket is dropped, then it reconnects
        signals.setSilent(true);
        int before = pings();
        host.service().publish("/signals/ping");
        await(() -> pings() == before + 1);
        elapse(29000);
        assertTrue(signals.isConnected(clientId));
        elapse(31000);
        await(() -> !signals.isConnected(clientId));
        signals.setSilent(false);
        elapse(5000);
        await(() -> signals.isConnected(clientId));

        // the next start binds with the kept pair and needs no new subscribe
        String subscription = cloud.getSession(key).subscriptionId;
        configuration().getValdetecClient().getSignalProvider().disconnect();
        host.stop();
        host = new AppHost();
        host.service();
        await(() -> host.published("/signals/connected") && signals.isConnected(clientId));
        assertEquals(subscription, cloud.getSession(key).subscriptionId);
        assertEquals(token, settings.get("TOKEN"));
    }

    @Test
    public void networkDownStopsKeepAlivesAndUpFlushesAndPings() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        assertNotNull(alarm("sockets|keep-alive"));

        // down: published; after the 15 s buffer the keep-alive is cancelled; pings are skipped
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> host.published("/android/network/down") && host.published("/android/network/changed"));
        elapse(16000);
        await(() -> alarm("sockets|keep-alive") == null);
        int before = pings();
        host.service().publish("/signals/ping");
        host.run(1000);
        assertEquals(before, pings());

        // a request left in the delivery queue; up: published, the queue is flushed, a ping is scheduled in 5 s
        assertTrue(ReliableDeliveryRequestParameterizedPreparedQuery.insert(host.app.getContentResolver(),
                new ReliableDeliveryRequest("network-wait", "queued", 0)));
        host.run(500);
        assertFalse(host.published("/delivery/send/network-wait"));
        shadowOf(connectivity).setActiveNetworkInfo(up);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> host.published("/android/network/up"));
        await(() -> host.published("/delivery/send/network-wait"));
        elapse(16000);
        await(() -> scheduled("/signals/ping") != null);
        assertTrue(host.published("/scheduler/schedule/create"));
        elapse(6000);
        await(() -> host.published("/schedule/expired//signals/ping"));
        await(() -> pings() == before + 1);
    }

    @Test
    public void pushRegistrationReachesTheCloudAndAPushPings() throws Exception {
        start();
        StubApiServer.Session session = cloud.getSession(key);
        assertTrue("REGISTER started", registers() > 0);

        // the push service's replies, as it would broadcast them
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        awaitDelivery(() -> session.registrations.contains("reg-42"));
        assertEquals("reg-42", settings.get("pushRegistrationId"));
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
        awaitDelivery(() -> session.unenrolled.contains("devicecarbongooglepush"));
        assertNull(settings.get("pushRegistrationId"));

        // SERVICE_NOT_AVAILABLE: registration is asked again in 15 s
        long registers = registers();
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        await(() -> scheduled("/google/push/register") != null);
        elapse(16000);
        await(() -> host.published("/google/push/register") && registers() > registers);
        assertNull(settings.get("pushRegistrationError"));

        // a push message: a wake lock released by an alarm in 15 s, and a ping to the signal server
        int before = pings();
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "wake"));
        await(() -> pings() == before + 1);
        ShadowAlarmManager.ScheduledAlarm wake = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId");
            wake = id != null && id.contains("|google-push-wakelock_") ? alarm : wake;
        }
        assertNotNull(wake);
        assertTrue(wake.getTriggerAtMs() <= System.currentTimeMillis() + 15000);
    }

    /** A signed-up phone's service starts and connects. */
    private void start() throws Exception {
        key = host.signIn(NUMBER);
        host.service();
        await(() -> host.published("/signals/authenticated") && cloud.getSession(key).clientId != null);
    }

    /** C2DM REGISTER requests the app started. */
    private long registers() {
        return host.startedElsewhere("com.google.android.c2dm.intent.REGISTER");
    }

    /** The signal connection's next reconnect (a "timer|" alarm), once it is set. */
    private ShadowAlarmManager.ScheduledAlarm reconnect() throws Exception {
        final ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId");
                found[0] = id != null && id.startsWith("timer|") ? alarm : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Keep-alives the signal server got from this phone. */
    private int pings() {
        return signals.getKeepAlives(cloud.getSession(key).clientId);
    }

    private DeviceCarbonConfiguration configuration() {
        return host.service().getBinder().getApplication().configuration;
    }

    private void push(Intent intent) throws Exception {
        host.app.sendBroadcast(intent.addCategory(host.app.getPackageName()));
        host.run(200);
    }

    private void await(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", host.until(condition, 60000));
    }

    /**
     * Waits for a reliable delivery. A row flushed in the millisecond it was queued is not yet retryable
     * (lastRetry &lt; now), so it goes with the queue's 30 s retry: that time is let pass when needed.
     */
    private void awaitDelivery(BooleanSupplier condition) throws Exception {
        if (!host.until(condition, 3000)) {
            elapse(31000);
            await(condition);
        }
    }

    /** Lets the span pass for the app's alarms: fires, in order, each alarm due within it. */
    private void elapse(long millis) throws Exception {
        long due = System.currentTimeMillis() + millis;
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
        list.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        for (ShadowAlarmManager.ScheduledAlarm alarm : list) {
            if (alarm.getTriggerAtMs() <= due && alarms.getScheduledAlarms().contains(alarm)) {
                alarms.fireAlarm(alarm);
                host.run(50);
            }
        }
        host.run(300);
    }

    /** The alarm scheduled through the Scheduler under this request id, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String requestId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (requestId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("requestId"))) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm SchedulerFeature set for this uri, or null. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String uri) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (uri.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("uri"))) {
                return alarm;
            }
        }
        return null;
    }
}
