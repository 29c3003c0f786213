package com.valdetec.reliable.retry;

/**
 * How long to wait before a retry. Despite the name, the unit is the caller's: seconds for the
 * socket reconnects, milliseconds for reliable delivery.
 */
public interface RetryStrategy {

    int retryIntervalInSeconds(int attemptCount);
}
