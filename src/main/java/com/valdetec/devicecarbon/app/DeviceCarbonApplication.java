package com.valdetec.devicecarbon.app;

import android.app.Application;

import com.google.inject.Stage;
import com.valdetec.util.UncaughtExceptionHandler;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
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
        configureLogging();
        super.onCreate();
    }

    /**
     * The log files are in the files dir (read back through openFileInput), which is known only once
     * there is a context, so logback.xml is loaded here with their paths.
     */
    private void configureLogging() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();
        loggerContext.putProperty("DEBUG_LOG", getFileStreamPath(DEBUG_LOG).getAbsolutePath());
        loggerContext.putProperty("SIGNAL_SERVER_LOG", getFileStreamPath(SIGNAL_SERVER_LOG).getAbsolutePath());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        try {
            configurator.doConfigure(DeviceCarbonApplication.class.getResource("logback.xml"));
        } catch (JoranException e) {
            e.printStackTrace();
        }
    }
}
