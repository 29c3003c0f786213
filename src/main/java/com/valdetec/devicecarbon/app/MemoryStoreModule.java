package com.valdetec.devicecarbon.app;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.MemoryKeyValueStore;

import javax.inject.Named;
import javax.inject.Singleton;

public class MemoryStoreModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Named("store")
    @Singleton
    KeyValueStore<String, String> provideStore() {
        return new MemoryKeyValueStore<String, String>();
    }
}
