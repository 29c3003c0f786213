package com.valdetec.timers;

/**
 * A handle to a task scheduled on a Timer.
 */
public interface Timeout {

    /**
     * A cancelled task does not run, unless it has already started.
     */
    void cancel();

    boolean isCancelled();
}
