package com.valdetec.devicecarbon.app;

import android.app.Application;

import com.google.inject.Stage;
import com.valdetec.util.UncaughtExceptionHandler;

import roboguice.RoboGuice;

public class DeviceCarbonApplication extends Application {

    /**
     * Name of the log file for device carbon debugging.
     */
    public static final String DEBUG_LOG = "carbonDebug.log";
    public static final String SIGNAL_SERVER_LOG = "signalServerDebug.log";

    @Override
    public void onCreate() {
        // Both are set before super.onCreate() so they already apply during the base
        // initialisation. In Guice's DEVELOPMENT stage, singletons are created lazily.
        RoboGuice.DEFAULT_STAGE = Stage.DEVELOPMENT;

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        super.onCreate();
    }
}
