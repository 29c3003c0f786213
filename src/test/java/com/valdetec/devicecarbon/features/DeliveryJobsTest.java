package com.valdetec.devicecarbon.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.devicecarbon.AppHost;
import com.valdetec.devicecarbon.settings.CarbonSettingsKeyValueStore;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.NonRetryableRuntimeException;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;
import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transmit (HTTP, SMS fallback), the reliable-delivery queue and the work executor, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {

    @Test
    public void transmitSendsBatchesOverHttpOrTheSmsFallback() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");

        host.service().publish("/carbon/transmit", Arrays.asList(descriptor("+12065550150", "one"), descriptor("+12065550151", "two")));
        assertTrue(host.until(() -> count(key) == 2, 60000));
        assertEquals("one batch", 1, AppHost.cloud().getCarbons(key).size());
        List<CarbonDescriptor> parsed = AppHost.carbons(key);
        assertEquals("one", parsed.get(0).getBody());
        assertEquals("+12065550151", parsed.get(1).getFriendHandset());

        new CarbonSettingsKeyValueStore(host.app).put("PREF_KEY_SMS_FALLBACK", "true");
        host.service().publish("/carbon/transmit", descriptor("+12065550152", "by sms"));
        assertTrue(host.until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 60000));
        assertEquals("20000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith(".c"));
        host.service().publish("/carbon/transmit", Arrays.asList(descriptor("+12065550153", "three"), descriptor("+12065550154", "four")));
        assertTrue(host.until(() -> count(key) == 4, 60000));
        host.run(500);
        assertEquals(4, count(key));
        assertEquals("the SMS-sent request is not announced, so it stays queued", 1,
                ReliableDeliveryRequestParameterizedPreparedQuery.getCount(host.app.getContentResolver()));
    }

    @Test
    public void queueRetriesWithGrowingDelaysWhileTheServerIsDown() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");
        final List<Long> failures = failureTimes(host);

        AppHost.cloud().setDown(true);
        try {
            host.service().publish("/carbon/transmit", descriptor("+12065550160", "while down"));
            assertTrue(host.until(() -> ageRetries(host) && failures.size() >= 3, 60000));
            assertEquals(1, ReliableDeliveryRequestParameterizedPreparedQuery.getCount(host.app.getContentResolver()));
        } finally {
            AppHost.cloud().setDown(false);
        }
        long first = failures.get(1) - failures.get(0);
        long second = failures.get(2) - failures.get(1);
        assertTrue(first + " then " + second, first >= 1500 && second >= first + 1500);
        assertTrue(host.until(() -> count(key) == 1, 60000));
        assertTrue(host.until(() -> countRows(host) == 0, 5000));
    }

    /** Five refused posts are as many as HttpUtil pools per host; each must hand its connection back. */
    @Test
    public void transmitRecoversAfterFiveRefusedPosts() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");
        final List<Long> failures = failureTimes(host);

        AppHost.cloud().setDown(true);
        try {
            for (int i = 1; i <= 5; i++) {
                final int refused = i;
                host.service().publish("/carbon/transmit", descriptor("+1206555017" + i, "refused " + i));
                assertTrue(host.until(() -> failures.size() >= refused, 60000));
            }
        } finally {
            AppHost.cloud().setDown(false);
        }
        ageRetries(host);
        host.service().publish("/delivery/flush");
        assertTrue(host.until(() -> ageRetries(host) && count(key) == 5, 60000));
    }

    @Test
    public void queueFlushesWhenTheNetworkComesUp() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");
        final List<Long> failures = failureTimes(host);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.until(() -> host.published("/android/network/down"), 60000));
        host.service().publish("/carbon/transmit", descriptor("+12065550161", "while offline"));
        assertTrue(host.until(() -> ageRetries(host) && failures.size() >= 2, 60000));
        host.run(300);
        ageRetries(host);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long up = System.currentTimeMillis();
        assertTrue(host.until(() -> count(key) == 1, 60000));
        assertTrue("sent on network up, before the next retry", System.currentTimeMillis() - up < 3000);
        assertEquals(2, failures.size());
    }

    @Test
    public void queueDropsExpiredAndNonRetryableRequests() throws Exception {
        AppHost host = new AppHost();
        host.service();
        host.run(500);
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        host.service().subscribe("/delivery/send/test", (uri, data) -> {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, data);
            sent.add(new String(request.payload));
            EventDataUtil.fail(host.service(), uri, data, new UriAgent("/delivery/send/test"), request,
                    new NonRetryableRuntimeException(new Exception("refused for good")));
        });

        ReliableDeliveryRequest old = request("expired", "/test/expired");
        old.setDateCreated(new Date(System.currentTimeMillis() - 10 * 60 * 60 * 1000L));
        assertTrue(ReliableDeliveryRequestParameterizedPreparedQuery.insert(host.app.getContentResolver(), old));
        host.service().publish("/delivery/enqueue", request("refused", "/test/refused"));
        assertTrue(host.until(() -> host.published("/test/refused"), 60000));
        assertTrue(host.until(() -> countRows(host) == 0, 5000));
        assertEquals(Arrays.asList("refused"), sent);
        assertFalse(host.published("/test/expired"));
    }

    @Test
    public void workExecutorRunsEachChannelInOrderAndReports() throws Exception {
        AppHost host = new AppHost();
        host.service();
        host.run(300);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        host.service().subscribe("/success/work/execute", (uri, data) -> results.add(EventDataUtil.getExtra(Runnable.class, data)));
        host.service().subscribe("/failure/work/execute", (uri, data) -> results.add(EventDataUtil.getExtra(Throwable.class, data)));
        Runnable a1 = work(ran, "a1", 300);
        Runnable a2 = work(ran, "a2", 0);
        Runnable broken = () -> {
            throw new IllegalStateException("broken");
        };
        host.service().publish("/work/execute", a1, "a");
        host.service().publish("/work/execute", a2, "a");
        host.service().publish("/work/execute", work(ran, "b1", 0), "b");
        host.service().publish("/work/execute", broken, "b");
        assertTrue(host.until(() -> results.size() == 4, 60000));

        List<String> order = new ArrayList<String>();
        for (String entry : ran) {
            order.add(entry.split("@")[0]);
        }
        assertTrue(ran.toString(), order.indexOf("a1") < order.indexOf("a2") && order.indexOf("b1") < order.indexOf("a2"));
        assertEquals(thread(ran, "a1"), thread(ran, "a2"));
        assertNotEquals(thread(ran, "a1"), thread(ran, "b1"));
        assertNotEquals(String.valueOf(Thread.currentThread().getId()), thread(ran, "b1"));
        assertTrue(results.contains(a1) && results.contains(a2));
        boolean failed = false;
        for (Object result : results) {
            failed |= result instanceof IllegalStateException;
        }
        assertTrue(results.toString(), failed);
    }

    private static Runnable work(final List<String> ran, final String name, final long millis) {
        return () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ran.add(name + "@" + Thread.currentThread().getId());
        };
    }

    private static String thread(List<String> ran, String name) {
        for (String entry : ran) {
            if (entry.startsWith(name + "@")) {
                return entry.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static ReliableDeliveryRequest request(String payload, String failureUri) throws Exception {
        ReliableDeliveryRequest request = new ReliableDeliveryRequest();
        request.setStrategy("test");
        request.payload = payload.getBytes();
        request.failureUri = failureUri;
        return request;
    }

    /** When each carbon send from here on is reported failed. */
    private static List<Long> failureTimes(AppHost host) throws Exception {
        final List<Long> failures = Collections.synchronizedList(new ArrayList<Long>());
        host.service().subscribe("/failure/delivery/send/carbon_sync", (uri, data) -> failures.add(System.currentTimeMillis()));
        return failures;
    }

    /** A failed row rests until its last retry is 90 s old; the test ages it in the store rather than wait. */
    private static boolean ageRetries(AppHost host) {
        ContentValues values = new ContentValues();
        values.put(ReliableDeliveryRequestColumns.LAST_RETRY, System.currentTimeMillis() - 91000);
        host.app.getContentResolver().update(ReliableDeliveryRequestColumns.CONTENT_URI, values, "retrying=1", null);
        return true;
    }

    private static int countRows(AppHost host) {
        try {
            return ReliableDeliveryRequestParameterizedPreparedQuery.getCount(host.app.getContentResolver());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int count(String key) {
        try {
            return AppHost.carbons(key).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static CarbonDescriptor descriptor(String friend, String body) {
        CarbonDescriptor descriptor = new CarbonDescriptor(CarbonAction.NOTIFY, new ArrayList<CarbonTag>(Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD)));
        descriptor.setFriendHandset(friend);
        descriptor.setHandsetKey(body.replace(" ", ""));
        descriptor.setBody(body);
        return descriptor;
    }
}
