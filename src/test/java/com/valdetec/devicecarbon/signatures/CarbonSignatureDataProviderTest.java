package com.valdetec.devicecarbon.signatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarbonSignatureDataProviderTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CarbonSignatureContentProvider.class, CarbonSignature.CarbonSignatureColumns.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordsASignatureFindsItByHandsetKeyAndRefusesADuplicate() {
        assertTrue(CarbonSignatureDataProvider.put(context, signature(42, "hk-1")));
        assertTrue(CarbonSignatureDataProvider.put(context, signature(43, "hk-2")));

        List<CarbonSignature> found = CarbonSignatureDataProvider.listByHandsetKey(context, "hk-1");
        assertEquals(1, found.size());
        assertEquals(42, found.get(0).messageId);
        assertEquals("hello", found.get(0).body);
        assertEquals(42, CarbonSignatureDataProvider.getCarbonSignatureByMessageId(context, 42).messageId);

        assertFalse(CarbonSignatureDataProvider.put(context, signature(42, "hk-3")));
        assertEquals(2, CarbonSignatureDataProvider.listCarbonSignatureByThreadId(context, 7).size());
    }

    private static CarbonSignature signature(int messageId, String handsetKey) {
        CarbonSignature signature = new CarbonSignature();
        signature.messageId = messageId;
        signature.threadId = 7;
        signature.type = CarbonSignature.SMS_TYPE;
        signature.handsetKey = handsetKey;
        signature.friendHandset = "+15551234567";
        signature.body = "hello";
        signature.direction = CarbonSignature.INCOMING;
        signature.date = System.currentTimeMillis();
        return signature;
    }
}
