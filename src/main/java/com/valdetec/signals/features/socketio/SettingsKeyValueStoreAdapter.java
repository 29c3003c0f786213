package com.valdetec.signals.features.socketio;

import com.valdetec.api.settings.SettingsStore;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.KeyValueStoreAdapter;

/**
 * Same logic as the parent, except this handles the 'calling toString()' issue.
 */
public class SettingsKeyValueStoreAdapter extends KeyValueStoreAdapter<SettingsStore.Keys, String, String> implements SettingsStore {

    public SettingsKeyValueStoreAdapter(KeyValueStore<String, String> store) {
        super(store);
    }

    @Override
    protected String getKey(SettingsStore.Keys key) {
        // String.valueOf turns a null key into the text "null" instead of throwing, as
        // key.toString() would.
        return String.valueOf(key);
    }
}
