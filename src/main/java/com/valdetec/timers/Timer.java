package com.valdetec.timers;

import java.util.concurrent.TimeUnit;

/**
 * Runs a TimerTask once after a delay.
 */
public interface Timer {

    /**
     * The returned Timeout is the one later handed to task.run.
     */
    Timeout newTimeout(TimerTask task, long delay, TimeUnit unit);
}
