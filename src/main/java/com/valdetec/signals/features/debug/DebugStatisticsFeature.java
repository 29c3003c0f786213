/*
 * Records connection-health statistics in the injected preferences store, keyed by
 * SignalServicePreferences constants. onInit subscribes five callbacks to signal topics. Four of
 * them wrap their store update in a Runnable published to "/work/execute", while the connection
 * callback writes to the store directly. Counters are stored as decimal strings and timestamps as
 * epoch-millisecond strings; an absent or empty value reads as 0 for a counter and as -1 for a
 * timestamp. A disconnect also clears the timestamps that the subscription and authentication
 * callbacks set, so these callbacks share state through the store.
 */
package com.valdetec.signals.features.debug;

import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.signals.SignalServiceConfiguration;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.DateUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valdetec.signals.SignalServicePreferences.*;

/**
 * Track various signals statistics to preferences store
 */
public class DebugStatisticsFeature extends Feature<SignalServiceConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugStatisticsFeature.class);

    /**
     * Shared by every callback below; values are strings, so each read is parsed back with toLong
     * or Integer.valueOf before use.
     */
    @Inject @Named("preferences")
    private KeyValueStore<SignalServicePreferences,String> preferences;

    /**
     * Count PINGS -> PINGS
     */
    private com.valdetec.framework.pubsub.Callback onPingSent = new com.valdetec.framework.pubsub.Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // The increment is handed off as a Runnable on "/work/execute" rather than done inside
            // notify, so the counter changes whenever that Runnable is run.
            publish("/work/execute", new Runnable() {
                @Override
                public void run() {
                    incrementPreference(PINGS);
                }
            });
        }
    };

    /**
     * Count PONGS -> PONGS
     */
    private com.valdetec.framework.pubsub.Callback onPongReceived = new com.valdetec.framework.pubsub.Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // Fires for received PING events, and these are counted under the PONGS key.
            publish("/work/execute", new Runnable() {
                @Override
                public void run() {
                    incrementPreference(PONGS);
                }
            });
        }
    };

    /**
     * Listen for Subscription -> SubscribedTimestamp
     */
    private com.valdetec.framework.pubsub.Callback onSubscriptionChanged = new com.valdetec.framework.pubsub.Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // The flag is read from argument 0 at event time and captured as final, so the
            // deferred Runnable acts on the state as it was when the event arrived.
            final boolean subscribed = EventDataUtil.getBoolean(eventData, 0);
            publish("/work/execute", new Runnable() {
                @Override
                public void run() {
                    if (subscribed) {
                        saveTimestamp(SUBSCRIBED_TIMESTAMP);
                    } else {
                        // Removing the key, rather than writing a value, makes later reads through
                        // toLong return -1.
                        preferences.remove(SUBSCRIBED_TIMESTAMP);
                    }
                }
            });
        }
    };

    /**
     * Listen for Connection -> Reconnects, MaxConnected, MaxDisconnected
     */
    private final com.valdetec.framework.pubsub.Callback onConnectionChanged = new com.valdetec.framework.pubsub.Callback() {

        // Lives in this one callback object and starts false, so the first connect is not counted
        // as a reconnect; nothing sets it back to false, so a connect, disconnect, connect
        // sequence adds exactly 1 to RECONNECTS.
        public boolean wasConnected = false;

        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // Unlike the other callbacks, every read and write below runs on the thread that
            // delivers the event, with no hand-off to "/work/execute".
            final boolean connected = EventDataUtil.getBoolean(eventData, 0);
            if (connected) {
                // Are we reconnecting?
                if (wasConnected) {
                    incrementPreference(RECONNECTS);
                }

                // Remember that we have been connected
                wasConnected = true;
                // The fresh connect time is what the disconnect branch later measures against to
                // get the connected duration.
                saveTimestamp(CONNECTED_TIMESTAMP);

                // Track the longest time we were disconnected
                long disconnectedTimestamp = toLong(preferences.get(DISCONNECTED_TIMESTAMP));
                // -1 means no disconnect time is stored, for example on the first connect after a
                // reset, so no duration can be measured.
                if (disconnectedTimestamp != -1) {
                    // We have a disconnected timestamp?
                    long maxMinutesDisconnected = toLong(preferences.get(MAX_DISCONNECTED));
                    // Example: a stored max of "5" and 7 minutes since the disconnect gives 7 > 5,
                    // so MAX_DISCONNECTED becomes "7"; an absent max reads as -1, so any age of 0
                    // or more replaces it.
                    long currentMinutesDisconnected = DateUtil.getAgeInMinutes(disconnectedTimestamp);

                    // Is this a new max?
                    if (currentMinutesDisconnected > maxMinutesDisconnected) {
                        LOGGER.debug(String.format("Max Disconnected updated from %s to %s", maxMinutesDisconnected, currentMinutesDisconnected));

                        // Save the preference
                        maxMinutesDisconnected = currentMinutesDisconnected;
                        preferences.put(MAX_DISCONNECTED, String.valueOf(maxMinutesDisconnected));
                    }
                }


            } else {

                // ResetPreferencesOnInitFeature stores "-1" here, which parses to the same "no
                // timestamp" sentinel as an absent key.
                long connectedTimestamp = toLong(preferences.get(CONNECTED_TIMESTAMP));
                if (connectedTimestamp != -1) {
                    // We have a connected timestamp?
                    long maxMinutesConnected = toLong(preferences.get(MAX_CONNECTED));
                    // Same rule as the disconnected case: with no stored MAX_CONNECTED the -1
                    // sentinel loses to any measured age, so the first measurement is always
                    // saved.
                    long currentMinutesConnected = DateUtil.getAgeInMinutes(connectedTimestamp);

                    // Is this a new max?
                    if (currentMinutesConnected > maxMinutesConnected) {
                        LOGGER.debug(String.format("Max Connected updated from %s to %s", maxMinutesConnected, currentMinutesConnected));

                        // Save the preference
                        maxMinutesConnected = currentMinutesConnected;
                        preferences.put(MAX_CONNECTED, String.valueOf(maxMinutesConnected));
                    }
                }

                // This is called when we are disconnected. We are best served by removing a few things
                preferences.remove(CONNECTED_TIMESTAMP);
                // The authentication and subscription timestamps are dropped together with the
                // connected one; a second disconnect in a row then finds -1 and skips the max
                // update.
                preferences.remove(SignalServicePreferences.AUTHENTICATED_TIMESTAMP);
                preferences.remove(SignalServicePreferences.SUBSCRIBED_TIMESTAMP);
                // Written after the measurement above, so the next connect event measures from
                // this disconnect.
                saveTimestamp(DISCONNECTED_TIMESTAMP);
            }
        }
    };

    /**
     * Listen for authentication -> AUTHENTICATED_TIMESTAMP
     */
    private com.valdetec.framework.pubsub.Callback onAuthenticationChanged = new com.valdetec.framework.pubsub.Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            final boolean authenticated = EventDataUtil.getBoolean(eventData, 0);
            publish("/work/execute", new Runnable() {
                @Override
                public void run() {
                    if (authenticated) {
                        saveTimestamp(SignalServicePreferences.AUTHENTICATED_TIMESTAMP);
                    } else {
                        preferences.remove(SignalServicePreferences.AUTHENTICATED_TIMESTAMP);
                    }
                }
            });

        }
    };

    /**
     * These callbacks receive no events until this registration runs.
     */
    @Override
    protected void onInit() {
        subscribe("/signals/sent/PING", onPingSent);
        subscribe("/signals/received/PING", onPongReceived);
        subscribe("/signals/subscription/changed", onSubscriptionChanged);
        subscribe("/signals/connection/changed", onConnectionChanged);
        subscribe("/signals/authentication/changed", onAuthenticationChanged);
    }

    @Override
    protected void onDestroy() {
        // Noop
    }

    /*
     * STRING UTILITY METHODS
     */


    private static long toLong(String string) {
        // Null or empty maps to the -1 sentinel; non-numeric text makes Long.parseLong throw
        // NumberFormatException, which propagates out of the calling callback.
        if (StringUtil.isNullOrEmpty(string)) return -1L;

        return Long.parseLong(string);
    }

    /*
     * PREFERENCE UTILITY METHODS
     */

    /**
     * Increment the given preference by one, a null or empty value counts as "0"
     * @param key - the preference to increment by one
     */
    private void incrementPreference(SignalServicePreferences key) {
        String value = preferences.get(key);
        if (StringUtil.isNullOrEmpty(value)) {
            value = "0";
        }
        // The counter is parsed as an int, e.g. "41" is saved as "42"; at Integer.MAX_VALUE the +1
        // wraps to a negative number.
        int currentValue = Integer.valueOf(value);
        save(key, String.valueOf(currentValue+1));
    }

    /**
     * Save value under key
     * @param key
     * @param value
     */
    private void save(SignalServicePreferences key, String value) {
        preferences.put(key, value);
    }

    /**
     * Save current timestamp under pref key
     * @param pref
     */
    private void saveTimestamp(SignalServicePreferences pref) {
        // Stored as a decimal epoch-millisecond string, the form that toLong parses back.
        preferences.put(pref, String.valueOf(System.currentTimeMillis()));
    }
}
