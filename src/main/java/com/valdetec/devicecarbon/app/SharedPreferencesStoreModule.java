package com.valdetec.devicecarbon.app;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.SharedPreferencesKeyValueStore;

import javax.inject.Named;
import javax.inject.Singleton;

public class SharedPreferencesStoreModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Named("sharedPreferences")
    @Singleton
    KeyValueStore<String, Object> provideSharedPreferences(Application application) {
        return new SharedPreferencesKeyValueStore<String, Object>(application);
    }
}
