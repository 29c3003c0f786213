package com.valdetec.timers;

/**
 * Work run by a Timer; anything it throws is logged by the timer.
 */
public interface TimerTask {

    void run(Timeout timeout) throws Exception;
}
