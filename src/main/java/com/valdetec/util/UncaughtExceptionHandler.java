package com.valdetec.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs uncaught exceptions, then hands them to the handler that was the default when this one was
 * created, so the app still crashes as usual.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionHandler.class);

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOGGER.error("Uncaught exception in thread " + thread.getName(), throwable);

        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

}
