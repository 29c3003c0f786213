package com.valdetec.devicecarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdetec.util.KeyValueStore;
import com.valdetec.util.MemoryKeyValueStore;

import org.junit.Test;

public class DeviceCarbonUtilTest {

    @Test
    public void dotCommandsAndBodies() {
        assertTrue(DeviceCarbonUtil.isDotCommand(".signup done x KEY"));
        assertFalse(DeviceCarbonUtil.isDotCommand("...and then"));
        assertFalse(DeviceCarbonUtil.isDotCommand("hello"));
        assertFalse(DeviceCarbonUtil.isDotCommand(null));

        assertEquals("hi", DeviceCarbonUtil.getNormalizedBody("//hi"));
        assertNull(DeviceCarbonUtil.getNormalizedBody(""));
        assertEquals(" ", DeviceCarbonUtil.getNormalizedBody(" "));
    }

    @Test
    public void networkNumbers() {
        assertTrue(DeviceCarbonUtil.isFromValdetecNetwork("20000000"));
        assertTrue(DeviceCarbonUtil.isFromValdetecNetwork("+12065550101"));
        assertFalse(DeviceCarbonUtil.isFromValdetecNetwork("2065551234"));

        // The T-Mobile self thread is matched ignoring case; a missing address is announced.
        assertFalse(DeviceCarbonUtil.shouldAnnounceToLocalDevice("2288"));
        assertTrue(DeviceCarbonUtil.shouldAnnounceToLocalDevice(null));
    }

    @Test
    public void storedOnOffSettingWins() {
        KeyValueStore<String, String> settings = new MemoryKeyValueStore<String, String>();
        settings.put(Constants.IS_ON, "false");
        assertFalse(DeviceCarbonUtil.isDeviceCarbonOn(null, settings));
        settings.put(Constants.IS_ON, "TRUE");
        assertTrue(DeviceCarbonUtil.isDeviceCarbonOn(null, settings));
    }
}
