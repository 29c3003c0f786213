package com.valdetec.executors;

import com.valdetec.concurrent.ExecutorFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands every task on to a delegate. A null delegate is replaced by a single-thread executor named
 * after the subclass. Lifecycle calls reach the delegate only when it is an ExecutorService.
 */
public abstract class ExecutorAdapterBase extends AbstractExecutorService {

    private final Executor executor;

    public ExecutorAdapterBase(Executor executor) {
        this.executor = executor != null ? executor : ExecutorFactory.newInstance(getClass().getSimpleName());
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public void shutdown() {
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).shutdownNow();
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return executor instanceof ExecutorService && ((ExecutorService) executor).isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor instanceof ExecutorService && ((ExecutorService) executor).isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor instanceof ExecutorService && ((ExecutorService) executor).awaitTermination(timeout, unit);
    }
}
