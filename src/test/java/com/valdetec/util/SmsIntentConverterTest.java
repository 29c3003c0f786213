package com.valdetec.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valdetec.devicecarbon.app.DeviceCarbonLocale;
import com.valdetec.devicecarbon.app.DeviceCarbonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsIntentConverterTest {

    @Test
    public void nationalNumberBecomesE164AndShortCodeStays() throws Exception {
        MemoryKeyValueStore<String, String> settings = new MemoryKeyValueStore<String, String>();
        settings.put(DeviceCarbonSettings.REGION_CODE, "US");
        SmsIntentConverter converter = new SmsIntentConverter(
                new DeviceCarbonLocale(RuntimeEnvironment.getApplication(), settings).getRegionCodeFormatter());

        assertEquals("+12068675309", converter.convert(sms("(206) 867-5309")).getAddress());
        assertEquals("+12068675309", converter.convert(sms("+1 206-867-5309")).getAddress());
        assertEquals("12345", converter.convert(sms("12345")).getAddress());
        // The other number paths give the same form.
        assertEquals("+12068675309", InternationalNumberUtil.getE164Number("206.867.5309", "US"));
        assertEquals("+12068675309", new RegionCodeFormatter("GB").format("+1 (206) 867-5309"));
    }

    private static Intent sms(String address) {
        Intent intent = new Intent();
        intent.putExtra("FRIEND_ADDRESS", address);
        intent.putExtra("BODY", "hi");
        return intent;
    }
}
