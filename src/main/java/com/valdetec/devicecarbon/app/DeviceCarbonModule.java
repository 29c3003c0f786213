package com.valdetec.devicecarbon.app;

import android.app.Application;
import android.content.ContentResolver;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.cache.Cache;
import com.valdetec.cache.StreamDiskCache;
import com.valdetec.devicecarbon.connection.ConnectionManager;
import com.valdetec.devicecarbon.features.ConnectionManagerFeature;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.mms.AndroidMmsResolver;
import com.valdetec.mms.MmsPartDataResolver;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PluginModule;
import com.valdetec.util.ScopedKeyValueStore;

import java.io.InputStream;

import javax.inject.Named;
import javax.inject.Singleton;

public class DeviceCarbonModule extends AbstractModule implements PluginModule {

    private static final int MEGABYTES_10 = 10000000;
    /**
     * 10 h × 3,600,000 = 36,000,000, so this matches ten hours only when counted in milliseconds.
     */
    private static final int HOURS_10 = 36000000;

    @Override
    protected void configure() {
    }

    @Override
    public void init(PluginRegistry pluginRegistry) {
        pluginRegistry.register("/app", ConnectionManagerFeature.class);
    }

    @Provides
    @Singleton
    ConnectionManager provideConnectionManager(Application application, @Named("store") KeyValueStore<String, String> store) {
        return new ConnectionManager(application, store);
    }

    @Provides
    @Named("mmsUploadStore")
    @Singleton
    KeyValueStore<Long, String> provideMmsStore(@Named("store") KeyValueStore<String, String> store) {
        // Long-keyed MMS delivery entries live inside the shared "store" under the "mms_delivery"
        // scope, not in a separate store.
        return new ScopedKeyValueStore<Long, String>("mms_delivery", store);
    }

    @Provides
    @Named("mmsResourceCache")
    @Singleton
    Cache<String, InputStream> provideMmsResourceCache(Application application) {
        // The disk cache lives in the application cache directory and is one instance per
        // injector.
        return new StreamDiskCache(application.getCacheDir(), MEGABYTES_10, HOURS_10);
    }

    @Provides
    @Singleton
    MmsPartDataResolver provideMmsPartDataResolver(ContentResolver contentResolver) {
        return new AndroidMmsResolver(contentResolver);
    }

}
