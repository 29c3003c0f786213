package com.valdetec.api.settings;

import com.valdetec.util.KeyValueStore;

/**
 * A store of settings addressed by Keys.
 */
public interface SettingsStore extends KeyValueStore<SettingsStore.Keys, String> {

    enum Keys {
    }
}
