/*
 * Keeps the account's session key, mobile number and on/off flag in the "settings" store and
 * reports login changes to the rest of the app. Setting a different session key publishes
 * /account/authenticated with the key, or /account/unauthenticated when the new key is null or
 * empty. reset clears the session along with the registration, challenge and sign-up entries in
 * settings and the signal connection entries in preferences. onInit hands this object to the
 * application's configuration so that the configuration can reach it.
 */
package com.valdetec.devicecarbon.app;

import android.content.Context;

import com.valdetec.app.Account;
import com.valdetec.app.Locale;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.StringUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCarbonAccount extends Feature<DeviceCarbonConfiguration> implements Account {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCarbonAccount.class);

    @Inject
    Locale locale;

    @Inject
    Context context;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Inject
    @Named("preferences")
    protected KeyValueStore<SignalServicePreferences, String> preferences;

    @Override
    protected void onInit() {
        //This is necessary to allow the configuration to get the account, thus bridging the two
        ((DeviceCarbonConfiguration) ((Application) parent).configuration).setAccount(this);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    public void setSessionKey(String sessionKey) {
        String oldSessionKey = getSessionKey();

        // The new key is compared with the stored one first, so storing the same value writes and
        // publishes nothing; for example, "abc" over "abc" is a no-op, while "" over "abc"
        // publishes unauthenticated.
        if (!StringUtil.equals(oldSessionKey, sessionKey)) {
            settings.put("sessionKey", sessionKey);

            if (StringUtil.isNullOrEmpty(sessionKey)) {
                parent.publish("/account/unauthenticated");
            } else {
                parent.publish("/account/authenticated", sessionKey);
            }
        }
    }

    @Override
    public String getSessionKey() {
        return settings.get("sessionKey");
    }

    @Override
    public String getMobileNumber() {
        return getOrSetSubscriberMobileNumber(context, settings, locale);
    }

    @Override
    public void reset() {
        // The client is built while the old key is still set; getValdetecClient keeps it once the
        // key is null, so the disable sent on "/account/unauthenticated" goes out under that session.
        parent.configuration.getValdetecClient();

        // When a key was stored, this publishes /account/unauthenticated before the remaining
        // entries below are removed.
        setSessionKey(null);
        settings.remove("SESSION_CHALLENGE_CODE");
        settings.remove("SESSION_CHALLENGE_SECRET");

        // Clean up all our registration ids.
        settings.remove("GCM_REGISTRATION_ID");
        settings.remove(DeviceCarbonSettings.PUSH_REGISTRATION_ID);
        settings.remove(DeviceCarbonSettings.PUSH_REGISTRATION_ERROR);

        settings.remove("accountInitialized");
        settings.remove("mobileNumber");
        settings.remove("LAST_SESSION_CHALLENGE");
        settings.remove("SIGNUP_ATTEMPTS");

        // The signal service entries live in a separate store keyed by SignalServicePreferences,
        // so they are cleared one by one here.
        preferences.remove(SignalServicePreferences.CONNECTION);
        preferences.remove(SignalServicePreferences.CLIENT_ID);
        preferences.remove(SignalServicePreferences.TOKEN);
        preferences.remove(SignalServicePreferences.SUBSCRIBED_CLIENT_ID);
        preferences.remove(SignalServicePreferences.sessionKey);
    }

    @Override
    public boolean isOn() {
        return DeviceCarbonUtil.isDeviceCarbonOn(context, settings);
    }

    @Override
    public void setOn(boolean isOn) {
        // Stored as the string "true" or "false".
        settings.put("IS_ON", String.valueOf(isOn));
    }

    /**
     * Uses its parameters rather than the injected fields; getMobileNumber passes in the fields.
     */
    public String getOrSetSubscriberMobileNumber(Context context, KeyValueStore<String, String> settings, Locale locale) {
        String mobileNumber = settings.get("mobileNumber");
        if (StringUtil.exists(mobileNumber)) {
            LOGGER.debug("Found mobileNumber in settings. Returning " + mobileNumber);
        } else {
            LOGGER.debug("Mobile number not in settings table. Checking lineNumber");
            String regionCode = locale.getRegionCode();
            mobileNumber = PhoneUtil.getE164MobileNumber(context, regionCode);

            // An empty result is turned into null and is not cached, so the next call looks the
            // number up again.
            if (StringUtil.isNullOrEmpty(mobileNumber)) {
                LOGGER.debug("Could not determine mobileNumber!");
                mobileNumber = null;
            } else {
                LOGGER.debug("Found mobileNumber from SIM: " + mobileNumber);
                // Cached so that later calls return it from settings without calling PhoneUtil
                // again; reset removes it.
                settings.put("mobileNumber", mobileNumber);
            }
        }

        return mobileNumber;
    }
}
