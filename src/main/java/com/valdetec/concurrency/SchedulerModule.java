/*
 * Guice module with an empty configure; its bindings come only from two singleton provider
 * methods, one building a HashedWheelTimer and one a TimerScheduler.
 */
package com.valdetec.concurrency;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.important.Scheduler;
import com.valdetec.important.schedulers.TimerScheduler;
import com.valdetec.timers.HashedWheelTimer;
import com.valdetec.timers.Timer;

import javax.inject.Singleton;

public class SchedulerModule extends AbstractModule {
    @Override
    protected void configure() {

    }

    @Provides
    @Singleton
    Timer provideTimer(){
        // Singleton scope means every injection point shares this one timer.
        return new HashedWheelTimer();
    }

    @Provides
    @Singleton
    Scheduler provideScheduler(Timer timer){
        return new TimerScheduler();
    }
}
