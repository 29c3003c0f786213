package com.valdetec.reliable.retry;

/**
 * initial * multiplier^attemptCount, rounded and capped at max (Integer.MAX_VALUE when none is
 * given). Example: (2, 1.5, 15) gives 2, 3, 5, 7, 10, 15, 15, ... for attempts 0, 1, 2, ...
 */
public class ExponentialBackoffRetryStrategy implements RetryStrategy {

    private final int initial;
    private final double multiplier;
    private final int max;

    public ExponentialBackoffRetryStrategy(int initial, double multiplier) {
        this(initial, multiplier, Integer.MAX_VALUE);
    }

    public ExponentialBackoffRetryStrategy(int initial, double multiplier, int max) {
        this.initial = initial;
        this.multiplier = multiplier;
        this.max = max;
    }

    @Override
    public int retryIntervalInSeconds(int attemptCount) {
        return (int) Math.min(Math.round(initial * Math.pow(multiplier, attemptCount)), max);
    }
}
