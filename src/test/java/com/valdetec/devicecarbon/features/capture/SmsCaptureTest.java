package com.valdetec.devicecarbon.features.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.devicecarbon.AppHost;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.queries.CarbonSignatureParameterizedPreparedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inbound SMS (SMS_RECEIVED from the phone) and outbound SMS (a row in the sent box) become NOTIFY carbons at the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SmsCaptureTest {

    @Test
    public void inboundSmsIsCarbonCopiedUnlessNotACandidate() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");

        host.receiveSms("+12065550111", "Hello from a friend");
        host.receiveSms("2065550112", "Local sender");
        host.receiveSms("+12065550113", "");
        host.receiveSms("+12065550114", ".carbon on");
        host.receiveSms("9230", "From the blacklist");
        host.receiveSms("+12065550115", "OZMAIL control message");
        assertTrue(host.until(() -> bodies(key).size() >= 2, 60000));
        host.run(1500);

        List<CarbonDescriptor> carbons = notifies(key);
        assertEquals(2, carbons.size());
        CarbonDescriptor friend = carbons.get(0).getBody().startsWith("Hello") ? carbons.get(0) : carbons.get(1);
        CarbonDescriptor local = friend == carbons.get(0) ? carbons.get(1) : carbons.get(0);
        assertEquals("Hello from a friend", friend.getBody());
        assertEquals("+12065550111", friend.getFriendHandset());
        assertEquals(CarbonTag.INCOMING, friend.getDirection());
        assertEquals("+12065550112", local.getFriendHandset());

        List<String> signed = new ArrayList<String>();
        for (CarbonSignature signature : CarbonSignatureParameterizedPreparedQuery.listAll(host.app.getContentResolver(), 50, 0)) {
            signed.add(signature.body);
        }
        assertTrue(signed.toString(), signed.contains("Hello from a friend") && signed.contains("Local sender"));
        assertEquals(signed.toString(), 2, signed.size());
        int broadcasts = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            broadcasts += "com.valdetec.carbon.SMS_RECEIVED".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(2, broadcasts);
    }

    @Test
    public void sentSmsIsCarbonCopiedOnce() throws Exception {
        AppHost host = new AppHost();
        final String key = host.startSignedIn("+12065550100");

        send(host, "+12065550121", "Sent from the phone");
        assertTrue(host.until(() -> bodies(key).contains("Sent from the phone"), 60000));
        send(host, "2065550122", "Second one");
        assertTrue(host.until(() -> bodies(key).contains("Second one"), 60000));
        host.run(2500);

        List<CarbonDescriptor> carbons = notifies(key);
        assertEquals(bodies(key).toString(), 2, carbons.size());
        CarbonDescriptor first = carbons.get(0);
        assertEquals("+12065550121", first.getFriendHandset());
        assertEquals(CarbonTag.OUTGOING, first.getDirection());
        assertTrue(first.isRead());
        assertEquals("+12065550122", carbons.get(1).getFriendHandset());
    }

    @Test
    public void networkDotCommandsAreParsedOrBroadcast() throws Exception {
        AppHost host = new AppHost();
        host.service();
        final List<CarbonDescriptor> processed = processed(host);
        host.run(300);

        host.receiveSms("20000000", ".carbon notify in 2065550140 k1 Hi there");
        host.receiveSms("+12065550141", ".carbon notify in 2065550140 k2 From a stranger");
        host.receiveSms("20000000", ".carbon gibberish");
        assertTrue(host.until(() -> dotBroadcasts(host).size() == 1 && processed.size() == 1, 60000));
        host.run(500);

        assertEquals(1, processed.size());
        CarbonDescriptor command = processed.get(0);
        assertEquals(CarbonAction.NOTIFY, command.getAction());
        assertEquals(CarbonTag.INCOMING, command.getDirection());
        assertEquals("Hi there", command.getBody());
        assertEquals("k1", command.getHandsetKey());
        assertEquals(Arrays.asList(".carbon gibberish"), dotBroadcasts(host));
    }

    @Test
    public void networkWakeupKeepsItsBodyAndUpdateReadDefaultsToOutgoing() throws Exception {
        AppHost host = new AppHost();
        final List<CarbonDescriptor> processed = processed(host);
        host.run(300);

        host.receiveSms("20000000", ".carbon wakeup hello world");
        host.receiveSms("20000000", ".cur 2065550140 k3 Seen it");
        assertTrue(host.until(() -> processed.size() == 2, 60000));

        for (CarbonDescriptor command : processed) {
            if (command.getAction() == CarbonAction.WAKEUP) {
                assertEquals("hello world", command.getBody());
            } else {
                assertEquals(CarbonTag.OUTGOING, command.getDirection());
            }
        }
    }

    /** What the app hands on to /carbon/process/descriptor from here on. */
    private static List<CarbonDescriptor> processed(AppHost host) throws Exception {
        final List<CarbonDescriptor> processed = new ArrayList<CarbonDescriptor>();
        host.service().subscribe("/carbon/process/descriptor", (uri, data) -> {
            synchronized (processed) {
                processed.add(EventDataUtil.getExtra(CarbonDescriptor.class, data));
            }
        });
        return processed;
    }

    private static List<String> dotBroadcasts(AppHost host) {
        List<String> result = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.valdetec.carbon.DOT_CMD_RECEIVED".equals(intent.getAction())) {
                result.add(String.valueOf(intent.getExtras().get(com.valdetec.devicecarbon.Constants.ExtraKeys.BODY)));
            }
        }
        return result;
    }

    static List<CarbonDescriptor> notifies(String key) throws Exception {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        for (CarbonDescriptor carbon : AppHost.carbons(key)) {
            if (carbon.getAction() == CarbonAction.NOTIFY) {
                result.add(carbon);
            }
        }
        return result;
    }

    static List<String> bodies(String key) {
        List<String> result = new ArrayList<String>();
        try {
            for (CarbonDescriptor carbon : notifies(key)) {
                result.add(carbon.getBody());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static void send(AppHost host, String to, String body) {
        ContentValues values = new ContentValues();
        values.put("address", to);
        values.put("body", body);
        values.put("read", 1);
        host.app.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    }
}
