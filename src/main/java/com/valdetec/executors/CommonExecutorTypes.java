package com.valdetec.executors;

/**
 * AndroidCommonExecutorFactory needs a case for each constant, or create() throws.
 */
public enum CommonExecutorTypes {
    // A boss is for chunky long running and complicated, io light operations.
    BOSS,
    // For gentle, fast, io heavy operations that need to be precise and synchronous.
    WORKER,
    // An event thread is for conditions to be notified to the outside of the class.
    EVENTS
}
