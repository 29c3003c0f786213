package com.valdetec.devicecarbon.app;

import com.valdetec.android.push.AbstractGooglePushFeature;
import com.valdetec.util.CollectionUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Key names used in the settings store. Renaming a value changes the key used for lookups, so data
 * stored under the old name is no longer found.
 */
public final class DeviceCarbonSettings {
    public static final String SESSION_KEY = "sessionKey";
    public static final String SESSION_CHALLENGE_CODE = "SESSION_CHALLENGE_CODE";
    public static final String SESSION_CHALLENGE_SECRET = "SESSION_CHALLENGE_SECRET";
    public static final String MOBILE_NUMBER = "mobileNumber";
    public static final String REGION_CODE = "regionCode";
    public static final String IS_ON = "IS_ON";
    public static final String CONTACTS_SYNCED = "contactsSynced";
    public static final String MESSAGES_SYNCED = "messagesSynced";
    public static final String ACCOUNT_INITIALIZED = "accountInitialized";
    public static final String SOUND_ENABLED = "SOUND_ENABLED";
    public static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    /**
     * Taken from the push feature's own constants, so this class and that feature address the same
     * entries.
     */
    public static final String PUSH_REGISTRATION_ID = AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ID;
    public static final String PUSH_REGISTRATION_ERROR = AbstractGooglePushFeature.Settings.PUSH_REGISTRATION_ERROR;
    public static final String NETWORK = "NETWORK";
    public static final String VERSION = "VERSION";
    public static final String SIM_SERIAL_NUMBER = "SIM_SERIAL_NUMBER";
    public static final String ACCOUNT_ADDED = "ACCOUNT_ADDED";
    public static final String LAST_CONTACT_SYNC = "LAST_CONTACT_SYNC";
    public static final String LAST_SESSION_CHALLENGE = "LAST_SESSION_CHALLENGE";
    public static final String SIGNUP_ATTEMPTS = "SIGNUP_ATTEMPTS";
    public static final String SESSION_CHALLENGE_INITIATED = "SESSION_CHALLENGE_INITIATED";
    public static final String SUBSCRIBER_ID = "SUBSCRIBER_ID";
    public static final String PHONE_CALL_ALERTS_ENABLED = "PHONE_CALL_ALERTS_ENABLED";
    public static final String PHONE_CALL_LOGGING_ENABLED = "PHONE_CALL_LOGGING_ENABLED";
    public static final String FOREGROUND_SERVICE_ENABLED = "FOREGROUND_SERVICE_ENABLED";

    private DeviceCarbonSettings() {}

    /**
     * Filled lazily by keys() and never cleared after that.
     */
    private static final Set<String> SETTINGS_SET = new HashSet<String>();

    /**
     * Fills the set on the first call and returns the same contents on every later call. A new
     * constant shows up here only if it is also added to the block below.
     */
    public static Set<String> keys() {
        if (CollectionUtil.isNullOrEmpty(SETTINGS_SET)) {
            SETTINGS_SET.add(SESSION_KEY);
            SETTINGS_SET.add(SESSION_CHALLENGE_CODE);
            SETTINGS_SET.add(SESSION_CHALLENGE_SECRET);
            SETTINGS_SET.add(MOBILE_NUMBER);
            SETTINGS_SET.add(REGION_CODE);
            SETTINGS_SET.add(IS_ON);
            SETTINGS_SET.add(CONTACTS_SYNCED);
            SETTINGS_SET.add(MESSAGES_SYNCED);
            SETTINGS_SET.add(ACCOUNT_INITIALIZED);
            SETTINGS_SET.add(SOUND_ENABLED);
            SETTINGS_SET.add(GCM_REGISTRATION_ID);
            SETTINGS_SET.add(NETWORK);
            SETTINGS_SET.add(VERSION);
            SETTINGS_SET.add(SIM_SERIAL_NUMBER);
            SETTINGS_SET.add(ACCOUNT_ADDED);
            SETTINGS_SET.add(LAST_CONTACT_SYNC);
            SETTINGS_SET.add(LAST_SESSION_CHALLENGE);
            SETTINGS_SET.add(SIGNUP_ATTEMPTS);
            SETTINGS_SET.add(SESSION_CHALLENGE_INITIATED);
            SETTINGS_SET.add(SUBSCRIBER_ID);
            SETTINGS_SET.add(PHONE_CALL_ALERTS_ENABLED);
            SETTINGS_SET.add(PHONE_CALL_LOGGING_ENABLED);
            SETTINGS_SET.add(PUSH_REGISTRATION_ID);
            SETTINGS_SET.add(PUSH_REGISTRATION_ERROR);
            SETTINGS_SET.add(FOREGROUND_SERVICE_ENABLED);
        }

        // Callers get a read-only view and cannot add or remove keys.
        return Collections.unmodifiableSet(SETTINGS_SET);
    }

}
