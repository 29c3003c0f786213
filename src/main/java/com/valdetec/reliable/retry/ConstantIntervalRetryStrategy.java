/*
 * Retry strategy that returns the interval given to the constructor for every attempt and ignores
 * the attempt count.
 */
package com.valdetec.reliable.retry;

public class ConstantIntervalRetryStrategy implements RetryStrategy {

    private int retryInterval;

    public ConstantIntervalRetryStrategy(int interval) {
        this.retryInterval = interval;
    }

    @Override
    public int retryIntervalInSeconds(int attemptCount) {
        return retryInterval;
    }
}
