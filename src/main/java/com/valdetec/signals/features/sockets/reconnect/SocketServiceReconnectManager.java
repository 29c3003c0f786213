package com.valdetec.signals.features.sockets.reconnect;

import com.valdetec.reliable.retry.ExponentialBackoffRetryStrategy;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.signals.features.sockets.SocketPreferences;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.PreferencesUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class is responible for coping with the reconnecting logic of the SocketService it will be responsible
 * for returning date to where the SocketService should consider reconnecting.
 *
 */
public class SocketServiceReconnectManager extends ReconnectManagerBase {

    /**
     * If the last link is less than 5 minutes then increase the retry by 1
     */
    private static final long MINIMUM_RECONNECT_WINDOW = 300L;

    /**
     * ExponentialBackoffRetryStrategy capped at 30 min
     */
    private static final long MAXIMUM_RETRY_INTERVAL = 1800L;

    /**
     * Starts from 1 with factor 2.0. MAXIMUM_RETRY_INTERVAL caps the result only in the
     * recent-connection branch below.
     */
    protected RetryStrategy retryStrategy = new ExponentialBackoffRetryStrategy(1, 2.0);



    @Override
    public Date next(long lastConnected) {
        int reconnectCount = getRetryCount();
        // This first interval is used only for the comparison in the else-if branch. Each branch
        // recomputes it from the updated count.
        long interval = retryStrategy.retryIntervalInSeconds(reconnectCount);

        long currentTime = System.currentTimeMillis();

        // lastConnected is in epoch milliseconds, and the difference is converted to whole seconds
        // to compare against the second-based limits.
        long timeSinceLastConnected = (currentTime - lastConnected) / 1000;
        // Reconnect count algorithm
        if (timeSinceLastConnected < MINIMUM_RECONNECT_WINDOW) {
            // if the last connect success was within a certain threshold dont let the reconnect period go too insane high.
            reconnectCount++;
            interval = Math.min(retryStrategy.retryIntervalInSeconds(reconnectCount), MAXIMUM_RETRY_INTERVAL);
        } else if (timeSinceLastConnected <= interval) {
            // Decrease reconnect count, but never decrease it below 0
            reconnectCount = (int) Math.floor(reconnectCount / 2.0);

            // For example, a count of 5 becomes floor(2.5) = 2.
            interval = retryStrategy.retryIntervalInSeconds(reconnectCount);
        } else {
            // reset reconnect count
            reconnectCount = 0;
            interval = retryStrategy.retryIntervalInSeconds(reconnectCount);
        }

        // The count is persisted, so the next call continues from it even after this object is
        // recreated.
        saveReconnectCount(reconnectCount);

        return FutureDateUtil.inFuture(interval, TimeUnit.SECONDS);
    }

    private void saveReconnectCount(int count) {
        store.put(SocketPreferences.RETRY_COUNT, String.valueOf(count));
    }

    /**
     * A missing or unreadable stored value falls back to 0.
     */
    private int getRetryCount() {
        return PreferencesUtil.getInt(store.get(SocketPreferences.RETRY_COUNT),
                0);
    }

    public RetryStrategy getRetryStrategy() {
        return this.retryStrategy;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }
}
