package com.valdetec.devicecarbon.features.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.valdetec.android.ServiceBridgeBroadcastReceiver;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.devicecarbon.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inbound (WAP push + the downloaded rows) and sent MMS: media parts uploaded to mms/save, then a carbon with their URLs. */
@RunWith(RobolectricTestRunner.class)
public class MmsCaptureTest {

    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void inboundMmsReachesTheCloudWithItsParts() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");

        store(host, "inbox", 132, "T1234", "+12068675309", "+12065550100", "Look at this");
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", notificationInd("T1234", "+12068675309"));
        new ServiceBridgeBroadcastReceiver().onReceive(host.app, push);
        assertTrue(host.until(() -> mms(key).size() == 1, 90000));

        CarbonDescriptor carbon = mms(key).get(0);
        assertEquals(CarbonTag.INCOMING, carbon.getDirection());
        assertEquals("+12068675309", carbon.getFriendHandset());
        assertEquals("Look at this", carbon.getBody());
        assertEquals("Photos", carbon.getSubject());
        checkParts(carbon, key);
    }

    @Test
    public void sentMmsReachesTheCloudOnce() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");

        // the first change the observer sees only sets where it starts
        ContentValues values = new ContentValues();
        values.put("address", "+12065550170");
        values.put("body", "hello");
        values.put("protocol", 0);
        host.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        host.run(10000);

        store(host, "sent", 128, "T5678", "+12065550100", "+12065550171", "Sent pictures");
        assertTrue(host.until(() -> mms(key).size() == 1, 90000));
        host.run(10000);
        assertEquals(1, mms(key).size());
        CarbonDescriptor carbon = mms(key).get(0);
        assertEquals(CarbonTag.OUTGOING, carbon.getDirection());
        assertTrue(carbon.getDestinationHandset(), carbon.getDestinationHandset().contains("+12065550171"));
        assertEquals("Sent pictures", carbon.getBody());
        checkParts(carbon, key);
    }

    private static void checkParts(CarbonDescriptor carbon, String key) throws Exception {
        assertTrue(carbon.getCarbonTags().contains(CarbonTag.MMS));
        assertEquals(3, carbon.getResources().size());
        MmsResource smil = carbon.getResources().get(0);
        assertEquals("application/smil", smil.getType());
        assertFalse(smil.isVisible());
        MmsResource image = carbon.getResources().get(2);
        assertEquals("image/jpeg", image.getType());
        assertTrue(image.getValue(), image.getValue().startsWith(AppHost.cloud().getHost() + "/mms/get/"));
        try (InputStream in = new URL(image.getValue() + "?session=" + key).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertArrayEquals(IMAGE, bytes.toByteArray());
        }
    }

    private static List<CarbonDescriptor> mms(String key) {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        try {
            for (CarbonDescriptor carbon : AppHost.carbons(key)) {
                if (carbon.getCarbonTags().contains(CarbonTag.MMS)) {
                    result.add(carbon);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /** What the phone's MMS app has written once a message is downloaded or sent: the pdu, its addresses and parts. */
    private static void store(AppHost host, String box, int type, String transactionId, String from, String to, String text) throws Exception {
        ContentValues pdu = new ContentValues();
        pdu.put("m_type", type);
        pdu.put("tr_id", transactionId);
        pdu.put("date", System.currentTimeMillis() / 1000);
        pdu.put("sub", "Photos");
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("v", 18);
        Uri message = host.app.getContentResolver().insert(Uri.parse("content://mms/" + box), pdu);
        address(host, message, from, 137);
        address(host, message, to, 151);
        part(host, message, "application/smil", "smil.xml", "<smil><body><par><img src=\"img.jpg\"/></par></body></smil>");
        part(host, message, "text/plain", "text_0.txt", text);
        Uri image = part(host, message, "image/jpeg", "img.jpg", null);
        try (OutputStream out = host.app.getContentResolver().openOutputStream(image)) {
            out.write(IMAGE);
        }
    }

    private static void address(AppHost host, Uri message, String address, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("charset", 106);
        host.app.getContentResolver().insert(Uri.withAppendedPath(message, "addr"), values);
    }

    private static Uri part(AppHost host, Uri message, String contentType, String name, String text) {
        ContentValues values = new ContentValues();
        values.put("ct", contentType);
        values.put("name", name);
        values.put("text", text);
        return host.app.getContentResolver().insert(Uri.withAppendedPath(message, "part"), values);
    }

    /** An m-notification-ind as the MMSC pushes it. */
    private static byte[] notificationInd(String transactionId, String from) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C);
        pdu.write(0x82);
        pdu.write(0x98);
        pdu.writeBytes((transactionId + "\0").getBytes(StandardCharsets.US_ASCII));
        pdu.write(0x8D);
        pdu.write(0x92);
        byte[] address = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x89);
        pdu.write(address.length + 1);
        pdu.write(0x80);
        pdu.writeBytes(address);
        pdu.write(0x8A);
        pdu.write(0x80);
        pdu.write(0x8E);
        pdu.write(0x02);
        pdu.write(0x1F);
        pdu.write(0x40);
        pdu.write(0x88);
        pdu.writeBytes(new byte[]{0x05, (byte) 0x81, 0x03, 0x09, 0x3A, (byte) 0x80});
        pdu.write(0x83);
        pdu.writeBytes("http://127.0.0.1/mms/abc\0".getBytes(StandardCharsets.US_ASCII));
        return pdu.toByteArray();
    }
}
