/*
 * Executor that drops every submitted command, so nothing is ever run.
 */
package com.valdetec.executors;

import java.util.concurrent.Executor;

public class NullExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        // no-op;
    }
}
