package com.valdetec.devicecarbon.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarbonSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CarbonSettingsContentProvider.class, CarbonSettings.CarbonSettingsColumns.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keyValueStoreStoresUpdatesAndRemovesASetting() {
        CarbonSettingsKeyValueStore store = new CarbonSettingsKeyValueStore(context);
        store.put("regionCode", "US");
        assertEquals("US", store.get("regionCode"));

        store.put("regionCode", "GB");
        assertEquals("GB", store.get("regionCode"));
        assertEquals(1, CarbonSettingsDataProvider.listCarbonSettings(context).size());

        store.remove("regionCode");
        assertNull(store.get("regionCode"));
    }

    @Test
    public void duplicateKeyIsRefused() {
        CarbonSettings settings = new CarbonSettings();
        settings.key = "k";
        settings.value = "1";
        CarbonSettingsDataProvider.create(context, settings);

        assertFalse(CarbonSettingsDataProvider.create(context, settings));
        CarbonSettingsDataProvider.increment(context, "k", 3);
        assertEquals("4", CarbonSettingsDataProvider.getCarbonSettingsValueByKey(context, "k"));
    }
}
