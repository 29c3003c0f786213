package com.valdetec.important;

/**
 * Runs work that must happen even while the device sleeps, timed through the given Scheduler.
 */
public class ImportantTaskExecutor {

    private final Scheduler scheduler;

    public ImportantTaskExecutor(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
