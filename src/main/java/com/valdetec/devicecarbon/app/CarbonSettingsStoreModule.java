/*
 * Guice module that supplies the "store" key-value store as a single CarbonSettingsKeyValueStore
 * built from the Application; configure is empty, so that binding comes only from the @Provides
 * method.
 */
package com.valdetec.devicecarbon.app;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.devicecarbon.settings.CarbonSettingsKeyValueStore;
import com.valdetec.util.KeyValueStore;

import javax.inject.Named;
import javax.inject.Singleton;

public class CarbonSettingsStoreModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Named("store")
    @Singleton
    KeyValueStore<String, String> provideStore(Application application) {
        return new CarbonSettingsKeyValueStore(application);
    }
}
