package com.valdetec.executors;

import com.valdetec.util.Factory;

import java.util.concurrent.ExecutorService;

/**
 * The no-argument create() is inherited from Factory alongside this typed overload.
 */
public interface CommonExecutorFactory extends Factory<ExecutorService> {
    /**
     * Create a new ExecutorService that satisfies the selected type
     *
     * @param type A constant that shows which type of executor service you want
     * @return A new ExecutorService
     */
    ExecutorService create(CommonExecutorTypes type, String specialKey);
}
