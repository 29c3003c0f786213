package com.valdetec.devicecarbon.app;

import com.valdetec.util.CollectionUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Key names for the app's shared preferences, kept apart from the settings keys.
 */
public class DeviceCarbonSharedPreferences {

    public static final String CALL_LOGGING_ENABLED = "PREF_KEY_CALL_LOGGING";
    public static final String CALL_ALERTS_ENABLED = "PREF_KEY_CALL_ALERTS";
    public static final String SMS_VERIFICATION_ENABLED = "PREF_KEY_SMS_VERIFICATION";

    private DeviceCarbonSharedPreferences() {
    }

    private static final Set<String> SETTINGS_SET = new HashSet<String>();

    /**
     * Fills the set once, on the first call, and returns a read-only view of it.
     */
    public static Set<String> keys() {
        if (CollectionUtil.isNullOrEmpty(SETTINGS_SET)) {
            SETTINGS_SET.add(CALL_LOGGING_ENABLED);
            SETTINGS_SET.add(CALL_ALERTS_ENABLED);
            SETTINGS_SET.add(SMS_VERIFICATION_ENABLED);
        }

        return Collections.unmodifiableSet(SETTINGS_SET);
    }


}
