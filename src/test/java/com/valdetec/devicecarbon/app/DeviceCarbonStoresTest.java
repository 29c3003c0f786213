package com.valdetec.devicecarbon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;

import org.junit.Test;

/**
 * The settings and preferences stores as DeviceCarbonUtilityModule builds them, over the
 * in-memory "store" of MemoryStoreModule.
 */
public class DeviceCarbonStoresTest {

    @Test
    public void settingsAndPreferencesShareOneStore() {
        KeyValueStore<String, String> store = new MemoryStoreModule().provideStore();
        DeviceCarbonUtilityModule module = new DeviceCarbonUtilityModule();
        KeyValueStore<String, String> settings = module.provideSettings(store);
        KeyValueStore<SignalServicePreferences, String> preferences = module.providePreferences(store);

        // The account writes "sessionKey" to settings; SignalsFeature reads it as a preference.
        settings.put("sessionKey", "K1");
        assertEquals("K1", preferences.get(SignalServicePreferences.sessionKey));
        assertEquals("K1", store.get("sessionKey"));

        preferences.put(SignalServicePreferences.CLIENT_ID, "c");
        assertEquals("c", settings.get("CLIENT_ID"));

        // A null value is accepted and reads back as null.
        preferences.put(SignalServicePreferences.CLIENT_ID, null);
        assertNull(settings.get("CLIENT_ID"));

        settings.remove("sessionKey");
        assertNull(preferences.get(SignalServicePreferences.sessionKey));
    }
}
