package com.valdetec.devicecarbon.app;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.android.util.IntentFactory;
import com.valdetec.app.Locale;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.executors.AndroidCommonExecutorFactory;
import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.executors.WakeLockExecutor;
import com.valdetec.important.ImportantTaskExecutor;
import com.valdetec.important.Scheduler;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.Factory;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.ScopedKeyValueStore;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

import roboguice.inject.ContextSingleton;

public class DeviceCarbonUtilityModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @ContextSingleton
    CommonExecutorFactory provideCommonExecutorFactory(WakeLockManager wakeLockManager) {
        return new AndroidCommonExecutorFactory(wakeLockManager);
    }

    @Provides
    @Singleton
    Locale provideLocale(final Application context,
                         @Named("settings") KeyValueStore<String, String> settings) {
        return new DeviceCarbonLocale(context, settings);
    }

    @Provides
    @ContextSingleton
    ImportantTaskExecutor provideImportantTaskExecutor(Scheduler scheduler) {
        return new ImportantTaskExecutor(scheduler);
    }

    @Provides
    @Named("settings")
    @Singleton
    KeyValueStore<String, String> provideSettings(@Named("store") KeyValueStore<String, String> store) {
        return new ScopedKeyValueStore<String, String>(store);
    }

    @Provides
    @Named("preferences")
    @Singleton
    KeyValueStore<SignalServicePreferences, String> providePreferences(@Named("store") KeyValueStore<String, String> store) {
        return new ScopedKeyValueStore<SignalServicePreferences, String>(store);
    }

    @Provides
    @Singleton
    ExecutorService provideExecutorService(WakeLockManager wakeLockManager) {
        return new WakeLockExecutor(wakeLockManager);
    }

    @Provides
    @Singleton
    Executor provideExecutor(WakeLockManager wakeLockManager) {
        return new WakeLockExecutor(wakeLockManager);
    }

    @Provides
    @Named("brokerServiceIntentFactory")
    Factory<Intent> provideBrokerServiceIntentFactory(Application application, @Named("serviceClass") Class<? extends Service> classs) {
        return new IntentFactory(application, classs);
    }
}
