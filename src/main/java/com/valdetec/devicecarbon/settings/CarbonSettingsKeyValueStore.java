package com.valdetec.devicecarbon.settings;

import android.content.Context;

import com.valdetec.util.KeyValueStore;

/**
 * SQLite-based {@link com.valdetec.util.KeyValueStore} for storing settings data for Carbon.
 */
public class CarbonSettingsKeyValueStore implements KeyValueStore<String, String> {

    private final Context context;

    public CarbonSettingsKeyValueStore(Context context) {
        this.context = context;
    }

    /**
     * Method to put a value into the store, updating an existing entry or creating a new one
     *
     * @param key   The key to store under
     * @param value The value to store
     */
    @Override
    public void put(String key, String value) {
        // A new key with an empty or null value is not stored, because insert rejects it. An
        // existing key can still be set to empty.
        CarbonSettingsDataProvider.updateOrCreate(context, key, value);
    }

    /**
     * Method to get a value by its key
     *
     * @param key The key to fetch for
     */
    @Override
    public String get(String key) {
        // Returns null when the key is absent.
        return CarbonSettingsDataProvider.getCarbonSettingsValueByKey(context, key);
    }

    /**
     * Method to remove a value by its key
     *
     * @param key The key to remove for
     */
    @Override
    public void remove(String key) {
        // Looks up the row to get its id, then deletes by that id. A missing key is a no-op.
        CarbonSettings carbonSettings = CarbonSettingsDataProvider.getCarbonSettingsByKey(context, key);
        if (carbonSettings != null) {
            CarbonSettingsDataProvider.remove(context, carbonSettings);
        }
    }

    /**
     * Method to clear the entire key value store
     */
    @Override
    public void clear() {
        CarbonSettingsDataProvider.removeAll(context);
    }
}
