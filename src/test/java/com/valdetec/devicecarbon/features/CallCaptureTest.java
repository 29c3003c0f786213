package com.valdetec.devicecarbon.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.devicecarbon.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New call-log rows become call carbons; ringing, answer and hang-up send their alerts while the preference allows. */
@RunWith(RobolectricTestRunner.class)
public class CallCaptureTest {

    @Test
    public void callsAndRingingReachTheCloud() throws Exception {
        AppHost host = new AppHost();
        final String key = host.signIn("+12065550100");
        call(host, "+12065550130", CallLog.Calls.INCOMING_TYPE, 5);
        host.service();
        assertTrue(host.until(() -> host.published("/carbon/message/synced"), 60000));

        call(host, "+12065550131", CallLog.Calls.INCOMING_TYPE, 42);
        call(host, "+12065550132", CallLog.Calls.MISSED_TYPE, 0);
        call(host, "+12065550133", CallLog.Calls.OUTGOING_TYPE, 7);
        assertTrue(host.until(() -> calls(key).size() >= 3, 60000));
        List<CarbonDescriptor> calls = calls(key);
        assertEquals(3, calls.size());
        assertEquals("-=call=-\n\nIncoming Phone Call\nDuration: 42 seconds", find(calls, "+12065550131").getBody());
        CarbonDescriptor missed = find(calls, "+12065550132");
        assertEquals("-=call=-\n\nMissed Phone Call", missed.getBody());
        assertEquals(CarbonTag.UNREAD, missed.getReadTag());
        assertEquals(CarbonTag.OUTGOING, find(calls, "+12065550133").getDirection());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12065550134");
        assertTrue(host.until(() -> calls(key).size() >= 4, 60000));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+12065550134");
        assertTrue(host.until(() -> calls(key).size() >= 5, 60000));
        CarbonDescriptor ringing = calls(key).get(3);
        CarbonDescriptor answered = calls(key).get(4);
        assertEquals(CarbonAction.NOTIFY, ringing.getAction());
        assertEquals("-=call=-\n\nYour phone is ringing!", ringing.getBody());
        assertEquals(CarbonTag.UNREAD, ringing.getReadTag());
        assertEquals(CarbonAction.UPDATE, answered.getAction());
        assertEquals(ringing.getHandsetKey(), answered.getHandsetKey());
        assertTrue(answered.isRead() && answered.isDeleted());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("PREF_KEY_CALL_ALERTS", false).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12065550135");
        call(host, "+12065550136", CallLog.Calls.MISSED_TYPE, 0);
        assertTrue(host.until(() -> calls(key).size() >= 6, 60000));
        host.run(1000);
        assertEquals(6, calls(key).size());
        assertEquals(CarbonTag.READ, find(calls(key), "+12065550136").getReadTag());
    }

    private static void call(AppHost host, String number, int type, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, 1);
        host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private static CarbonDescriptor find(List<CarbonDescriptor> calls, String number) {
        for (CarbonDescriptor call : calls) {
            if (number.equals(call.getFriendHandset())) {
                return call;
            }
        }
        throw new AssertionError("no carbon for " + number + " in " + calls);
    }

    private static List<CarbonDescriptor> calls(String key) {
        List<CarbonDescriptor> result = new ArrayList<CarbonDescriptor>();
        try {
            for (CarbonDescriptor carbon : AppHost.carbons(key)) {
                if (carbon.getBody() != null && carbon.getBody().startsWith("-=call=-")) {
                    result.add(carbon);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
