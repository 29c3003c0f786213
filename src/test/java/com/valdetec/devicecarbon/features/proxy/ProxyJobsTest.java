package com.valdetec.devicecarbon.features.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.devicecarbon.AppHost;
import com.valdetec.stubs.StubApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Sending for the cloud from a pushed carbon/proxy signal, through the real service and configuration,
 * against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyJobsTest {

    private static final String NUMBER = "+12065550123";

    private AppHost host;
    private StubApiServer cloud;
    private String key;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cloud = AppHost.cloud();
        key = host.signIn(NUMBER);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber("8901");
        shadowOf(telephony).setSubscriberId("3101");
        shadowOf(telephony).setSimCountryIso("us");
        host.service();
        await(() -> host.published("/signals/authenticated"));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void smsIsSentOnceFiledAndDone() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        String proxy = proxy("hk-1", "(206) 555-0101", "see you at 8", "");
        push(proxy);
        await(() -> "see you at 8".equals(lastSent(sms)));
        assertEquals("+12065550101", sms.getLastSentTextMessageParams().getDestinationAddress());
        await(() -> done("hk-1") == 1);
        assertEquals(1, rows("content://sms/sent", "body = 'see you at 8'"));

        sms.clearLastSentTextMessageParams();
        push(proxy);
        host.run(3000);
        assertNotEquals("the same proxy twice is sent once", "see you at 8", lastSent(sms));
        assertEquals(1, rows("content://sms/sent", null));
        assertEquals(1, done("hk-1"));

        // several recipients are not sent as SMS
        push(proxy("hk-4", ",+12065550105,+12065550106", "to both", ""));
        host.run(2000);
        assertNotEquals("to both", lastSent(sms));
        assertEquals(0, done("hk-4"));
    }

    @Test
    public void mmsPartsAreDownloadedDraftedAndQueued() throws Exception {
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        String url = cloud.putMms("image/jpeg", image);
        push(proxy("hk-2", "+12065550102", "a picture", "<resource name=\"cat.jpg\" type=\"image/jpeg\" visible=\"true\">"
                + url.replace("&", "&amp;") + "</resource>"));
        await(() -> rows("content://mms/outbox", null) == 1);
        assertEquals(1, done("hk-2"));
        Cursor parts = host.app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"_id", "ct", "text"},
                null, null, "_id");
        StringBuilder types = new StringBuilder();
        byte[] stored = null;
        while (parts.moveToNext()) {
            types.append(parts.getString(1)).append(' ');
            if ("image/jpeg".equals(parts.getString(1))) {
                InputStream in = host.app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + parts.getLong(0)));
                stored = new byte[image.length];
                assertEquals(image.length, in.read(stored));
                in.close();
            }
        }
        parts.close();
        assertTrue(types.toString(), types.toString().contains("text/plain") && types.toString().contains("image/jpeg"));
        assertEquals(new String(image, "ISO-8859-1"), new String(stored, "ISO-8859-1"));
        assertEquals(1, rows("content://mms/outbox", null));
        assertTrue(rows("content://mms/1/addr", "address = '+12065550102'") == 1);
        // no platform TransactionService here: the send falls back to toggling airplane mode
        await(() -> {
            for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
                if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) && intent.getIntExtra("state", -1) == 1) {
                    return true;
                }
            }
            return false;
        });

        // a body longer than one SMS goes as MMS too
        StringBuilder longBody = new StringBuilder();
        while (longBody.length() <= 160) {
            longBody.append("long text ");
        }
        push(proxy("hk-3", "+12065550102", longBody.toString(), ""));
        await(() -> rows("content://mms/outbox", null) == 2);
        assertEquals(0, rows("content://sms/sent", null));
    }

    @Test
    public void mmsTextPartsOtherThanPlainAreDraftedWithTheirText() throws Exception {
        push(proxy("hk-5", "+12065550102", "a note", "<resource name=\"note.html\" type=\"text/html\" visible=\"true\">x</resource>"));
        await(() -> rows("content://mms/outbox", null) == 1);
        assertEquals(1, rows("content://mms/part", "ct = 'text/html' AND text = 'a note'"));
    }

    @Test
    public void mmsIsHandedToThePhonesTransactionService() throws Exception {
        ComponentName service = new ComponentName("com.android.mms", "com.android.mms.transaction.TransactionService");
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(service);
        push(proxy("hk-6", "+12065550102", "a note", "<resource name=\"note.html\" type=\"text/html\" visible=\"true\">x</resource>"));
        await(() -> host.startedElsewhere.stream().anyMatch(intent -> service.equals(intent.getComponent())));
    }

    private static String lastSent(ShadowSmsManager sms) {
        return sms.getLastSentTextMessageParams() == null ? null : sms.getLastSentTextMessageParams().getText();
    }

    private static String proxy(String handsetKey, String to, String body, String resources) {
        return "<carbons><carbon><action>PROXY</action><tag>OUTGOING</tag><handsetKey>" + handsetKey + "</handsetKey>"
                + "<destinationHandset>" + to + "</destinationHandset><friendHandset>" + to + "</friendHandset><body>" + body + "</body>" + resources
                + "</carbon></carbons>";
    }

    private void push(String xml) throws Exception {
        await(() -> cloud.pushSignal(key, "proxy", xml));
    }

    private int done(String handsetKey) throws Exception {
        int n = 0;
        for (CarbonDescriptor carbon : AppHost.carbons(key)) {
            n += handsetKey.equals(carbon.getHandsetKey()) && carbon.getCarbonTags().contains(CarbonTag.DONE) ? 1 : 0;
        }
        return n;
    }

    private int rows(String uri, String selection) {
        Cursor cursor = host.app.getContentResolver().query(Uri.parse(uri), null, selection, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** 40 s: a delivery enqueued in the same millisecond as its flush waits for the 30 s retry (see notes). */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }
}
