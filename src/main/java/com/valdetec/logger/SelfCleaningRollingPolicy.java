package com.valdetec.logger;

import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

/**
 * Rollover timing still comes from TimeBasedRollingPolicy. Only the rollover step changes, and no
 * archive file is written.
 */
public class SelfCleaningRollingPolicy extends TimeBasedRollingPolicy {
    @Override
    public void rollover() throws RolloverFailure {
        // deletes the active log file instead of rolling it over
        File file = new File(getActiveFileName());
        file.delete();
    }
}
