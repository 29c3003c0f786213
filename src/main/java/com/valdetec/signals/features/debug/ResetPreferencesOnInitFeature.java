/*
 * Writes baseline values to the debug statistics keys one key at a time when the feature
 * initialises, so keys not named here keep their values. The connection flag becomes "false", the
 * disconnect, authentication and subscription timestamps are removed, and the counters become "0".
 * The maximum durations are not touched, so recorded maxima survive the reset.
 */
package com.valdetec.signals.features.debug;

import com.valdetec.framework.Feature;
import com.valdetec.signals.SignalServiceConfiguration;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPreferencesOnInitFeature extends Feature<SignalServiceConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPreferencesOnInitFeature.class);

    @Inject @Named("preferences")
    KeyValueStore<SignalServicePreferences, String> preferences;

    @Override
    protected void onInit() {
        LOGGER.warn("RESETTING PREFERENCES! (not using .clear())");
        preferences.put(SignalServicePreferences.CONNECTION, "false");
        // This key is removed and then set to "-1" further down; the final stored value is "-1",
        // which DebugStatisticsFeature reads the same as an absent timestamp.
        preferences.remove(SignalServicePreferences.CONNECTED_TIMESTAMP);
        preferences.remove(SignalServicePreferences.DISCONNECTED_TIMESTAMP);
        preferences.remove(SignalServicePreferences.AUTHENTICATED_TIMESTAMP);
        preferences.remove(SignalServicePreferences.SUBSCRIBED_TIMESTAMP);
        // Counters restart from "0"; incrementPreference would also treat an absent value as 0.
        preferences.put(SignalServicePreferences.PINGS, "0");
        preferences.put(SignalServicePreferences.PONGS, "0");
        preferences.put(SignalServicePreferences.PONG_TIMEOUTS, "0");
        preferences.put(SignalServicePreferences.CONNECTED_TIMESTAMP, "-1");
        preferences.put(SignalServicePreferences.RECONNECTS, "0");
    }
}
