/*
 * Guice module that wires scheduling into the app. init registers ScheduleExpiredIntentComponent
 * and ScheduleExpiredFeature under /app. The provider methods create one AlarmManagerScheduler per
 * injector from the Android Application and the class bound as @Named("serviceClass"), then wrap
 * it in a singleton ValdetecSchedulerTimer.
 */
package com.valdetec.concurrency;

import android.app.Application;
import android.app.Service;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.android.scheduler.ScheduleExpiredFeature;
import com.valdetec.android.scheduler.ScheduleExpiredIntentComponent;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ValdetecSchedulerTimer;
import com.valdetec.timers.Timer;
import com.valdetec.util.PluginModule;

import javax.inject.Named;
import javax.inject.Singleton;

public class AlarmManagerSchedulerModule extends AbstractModule implements PluginModule {

    @Override
    public void init(PluginRegistry pluginRegistry) {
        pluginRegistry.register("/app", ScheduleExpiredIntentComponent.class);
        pluginRegistry.register("/app", ScheduleExpiredFeature.class);
    }

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    Timer provideTimer(Scheduler scheduler) {
        return new ValdetecSchedulerTimer(scheduler);
    }

    @Provides
    @Singleton
    Scheduler provideScheduler(Application application, @Named("serviceClass") Class<? extends Service> serviceClass) {
        return new AlarmManagerScheduler(application, serviceClass);
    }

}
