package com.valdetec.executors;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs when each task is handed on, starts and ends (with its duration), then forwards it.
 */
public class DebuggingExecutor extends ExecutorAdapterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingExecutor.class);

    public DebuggingExecutor(Executor executor) {
        super(executor);
    }

    @Override
    public void execute(final Runnable command) {
        LOGGER.trace("Submitting " + command);
        super.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                LOGGER.trace("Starting " + command);
                try {
                    command.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Exception running " + command, e);
                    throw e;
                } finally {
                    LOGGER.debug(String.format("Finished %s in %d ms", command, System.currentTimeMillis() - start));
                }
            }
        });
    }
}
