package com.valdetec.framework.guice;

import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.valdetec.concurrency.DebuggingLayeredWakeLockManager;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.important.Scheduler;
import com.valdetec.util.DynamicServiceInjectionUtil;

import javax.inject.Singleton;

import roboguice.inject.ContextSingleton;

public class AndroidModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    // NOTE: the @ContextSingleton tags are unique to RoboGuice: they work like
    // @Singleton, but the instance is tied to the lifecycle of the context.

    @Provides
    @Named("serviceClass")
    @Singleton
    Class<? extends Service> provideServiceClass(Application application) {
        // Resolved once per injector, from the application's metadata.
        return DynamicServiceInjectionUtil.getServiceClassByMetaData(application);
    }

    /**
     * One wake lock manager per injector, shared by every context.
     */
    @Provides
    @Singleton
    WakeLockManager provideWakeLockManager(Application application, Scheduler scheduler) {
        return new DebuggingLayeredWakeLockManager(application, scheduler);
    }

    /**
     * One registry per context. Its context is set by hand before init, because
     * GuicePluginRegistry.onInit throws when the context is null.
     */
    @Provides
    @Named("pluginRegistry")
    @ContextSingleton
    PluginRegistry providePluginRegistry(Context context) {
        GuicePluginRegistry pluginRegistry = new GuicePluginRegistry();

        // pass in the current context
        pluginRegistry.context = context;

        // initialize immediately with that context
        pluginRegistry.init(null);

        return pluginRegistry;
    }
    
}
