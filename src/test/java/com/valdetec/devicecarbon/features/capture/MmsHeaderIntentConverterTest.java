package com.valdetec.devicecarbon.features.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valdetec.mms.dto.MmsHeader;
import com.valdetec.mms.telephony.PduParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmsHeaderIntentConverterTest {

    /** m-notification-ind as an MMSC pushes it, with a Delivery-Report header to skip. */
    private static final byte[] NOTIFICATION_IND = pdu(
            0x8C, 0x82,                                  // Message-Type: m-notification-ind
            0x98, "T1234", 0x00,                         // Transaction-Id
            0x8D, 0x92,                                  // MMS-Version 1.2
            0x89, 0x18, 0x80, "+12068675309/TYPE=PLMN", 0x00, // From
            0x86, 0x81,                                  // Delivery-Report: no (skipped)
            0x8A, 0x80,                                  // Message-Class: personal
            0x8E, 0x02, 0x1F, 0x40,                      // Message-Size: 8000
            0x88, 0x05, 0x81, 0x03, 0x09, 0x3A, 0x80,    // Expiry: in 604800 s
            0x83, "http://mmsc.example/abc", 0x00);      // Content-Location

    @Test
    public void readsNotificationInd() {
        long now = System.currentTimeMillis() / 1000;
        MmsHeader header = MmsHeaderIntentConverter.getInstance().convert(intent(NOTIFICATION_IND));

        assertEquals(130, header.getMmsType());
        assertEquals("+12068675309", header.getFrom());
        assertEquals("T1234", header.getTransactionId());
        assertEquals(8000, header.getMessageSize());
        assertEquals(18, header.getMmsVersion());
        assertEquals("personal", header.getMessageClass());
        assertTrue(header.getExpiry() >= now + 604800 && header.getExpiry() <= now + 604801);
        // MmsHeader has no getter for the content location; check what the parser hands over.
        assertEquals("http://mmsc.example/abc", new String(new PduParser()
                .parseHeaders(new ByteArrayInputStream(NOTIFICATION_IND)).getTextString(131), StandardCharsets.US_ASCII));
    }

    @Test
    public void refusesOtherPduTypes() {
        final byte[] deliveryInd = pdu(0x8C, 0x86, 0x8D, 0x92, 0x8B, "msg-1", 0x00,
                0x97, 0x0E, 0x80, "+12068675309", 0x00, 0x85, 0x04, 0x5F, 0x5E, 0x10, 0x00, 0x95, 0x81);
        assertThrows(RuntimeException.class, () -> MmsHeaderIntentConverter.getInstance().convert(intent(deliveryInd)));
        // A truncated PDU is refused too.
        assertThrows(RuntimeException.class, () -> MmsHeaderIntentConverter.getInstance().convert(intent(pdu(0x8C, 0x82, 0x98, "T1"))));
    }

    private static Intent intent(byte[] data) {
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.mms-message");
        intent.putExtra("data", data);
        return intent;
    }

    private static byte[] pdu(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
