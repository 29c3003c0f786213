/*
 * Shows the app's preference screen and turns clicks on its entries into published messages. On
 * creation it first copies the two call-related flags from the injected settings store into the
 * shared-preferences store, then inflates the screen from XML and titles the mobile-number entry
 * with the stored number in display form. Clicks are routed by preference key in
 * onPreferenceTreeClick. The contact-linking checkbox also enables or disables the upload and
 * download contact entries. Any other key is passed on to the base activity.
 */
package com.valdetec.devicecarbon.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.valdetec.devicecarbon.R;
import com.valdetec.framework.ServiceBoundRoboPreferenceActivity;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.PreferencesUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;
import com.valdetec.util.phone.PhoneNumberUtil;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonPreferencesActivity extends ServiceBoundRoboPreferenceActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonPreferencesActivity.class);

    /**
     * String key/value store read for the mobile number and used as the source for the backfill of
     * call flags.
     */
    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    /**
     * Store the backfill writes into, holding values as objects, so booleans are stored as
     * Boolean.
     */
    @Inject
    @Named("sharedPreferences")
    KeyValueStore<String, Object> sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the XML is inflated, so both call keys already hold a value when the screen
        // is built.
        backfillSharedPreferences();
        addPreferencesFromResource(R.xml.settings);

        EditTextPreference mobileNumberPreference = (EditTextPreference) findPreference(getString(R.string.key_pref_mobile_number));

        String mobileNumber = settings.get("mobileNumber");
        // With no stored number the entry keeps the title from the XML.
        if (StringUtil.isNullOrEmpty(mobileNumber)) {
            LOGGER.warn("No mobileNumber found");
        } else {

            try {
                // Falls back to "US" when the device gives no region code.
                String regionCode = StringUtil.defaultValue(PhoneUtil.getRegionCode(getApplicationContext()), "US");
                mobileNumber = PhoneNumberUtil.getPhoneNumberForDisplay(mobileNumber, regionCode);
            } catch (Exception e) {
                LOGGER.error("Couldn't parse mobile number! " + e);
            }

            // If parsing threw, mobileNumber still holds the raw stored string, so the raw value
            // becomes the title.
            mobileNumberPreference.setTitle(mobileNumber);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Stays true for every key handled here, so the click counts as consumed; only unknown
        // keys take the base class's answer.
        boolean result = true;
        String key = preference.getKey();
        if (StringUtil.equals(key, getString(R.string.key_pref_upload_contacts))) {
            Toaster.forceShowLong(getApplicationContext(), "Uploading contacts...");
            uploadContacts();
        } else if (StringUtil.equals(key, getString(R.string.key_pref_download_contacts))) {
            Toaster.forceShowLong(getApplicationContext(), "Downloading contacts...");
            downloadContacts();
        } else if (StringUtil.equals(key, getString(R.string.key_pref_link_contacts))) {
            // isChecked reflects the checkbox state after this click, so true means the user has
            // just turned linking on.
            toggleLinkContacts(((CheckBoxPreference) preference).isChecked());
        } else if (StringUtil.equals(key, getString(R.string.key_pref_sms_verification))) {
            // Nothing to do here; the click is consumed.
        } else if (StringUtil.equals(key, getString(R.string.key_pref_foreground_service))) {
            publish("/carbon/service/foreground", ((CheckBoxPreference) preference).isChecked());
        } else if (StringUtil.equals(key, getString(R.string.key_pref_upload_logs))) {
            uploadLogs();
            Toaster.forceShowLong(getApplicationContext(), "Logs uploading. Please email support@company.example for help.");
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    private void uploadLogs() {
        LOGGER.warn("User is manually uploading logs.");
        publish("/carbon/logs");
    }

    private void uploadContacts() {
        LOGGER.warn("User is manually uploading contacts.");
        publish("/account/contact/upload", true);
    }

    private void downloadContacts() {
        LOGGER.warn("User is manually downloading contacts.");
        publish("/account/contact/sync", true);
    }

    /**
     * Publishes the add or remove topic and switches the two contact entries to match, so they can
     * only be clicked while linking is on.
     */
    private void toggleLinkContacts(boolean enabled) {
        if (enabled) {
            LOGGER.warn("User is manually enabling contact linking.");
            publish("/account/add");
            enableContactButtons();
        } else {
            LOGGER.warn("User is manually disabling contact linking.");
            publish("/account/remove");
            disableContactButtons();
        }
    }

    /**
     * Both enabled and selectable are cleared so the entries look greyed out and ignore clicks.
     */
    private void disableContactButtons() {
        getPreferenceManager().findPreference(getString(R.string.key_pref_upload_contacts)).setEnabled(false);
        getPreferenceManager().findPreference(getString(R.string.key_pref_upload_contacts)).setSelectable(false);
        getPreferenceManager().findPreference(getString(R.string.key_pref_download_contacts)).setEnabled(false);
        getPreferenceManager().findPreference(getString(R.string.key_pref_download_contacts)).setSelectable(false);
    }

    private void enableContactButtons() {
        getPreferenceManager().findPreference(getString(R.string.key_pref_upload_contacts)).setEnabled(true);
        getPreferenceManager().findPreference(getString(R.string.key_pref_upload_contacts)).setSelectable(true);
        getPreferenceManager().findPreference(getString(R.string.key_pref_download_contacts)).setEnabled(true);
        getPreferenceManager().findPreference(getString(R.string.key_pref_download_contacts)).setSelectable(true);
    }

    /**
     * Method to backfill our Carbon shared preferences from the settings table, if not already backfilled
     */
    private void backfillSharedPreferences() {
        // Each flag is copied only when the shared store has no value or an empty one, so a user's
        // earlier choice is never overwritten. For example, if PREF_KEY_CALL_LOGGING is missing
        // and the settings store reads "false" for PHONE_CALL_LOGGING_ENABLED, Boolean false is
        // stored. The call passes true as the default for a missing settings key.
        Boolean enabled;

        String enabledString = StringUtil.toStringOrNull(sharedPreferences.get("PREF_KEY_CALL_LOGGING"));
        if (StringUtil.isNullOrEmpty(enabledString)) {
            enabled = PreferencesUtil.getBoolean(settings, "PHONE_CALL_LOGGING_ENABLED", true);
            sharedPreferences.put("PREF_KEY_CALL_LOGGING", enabled);
        }

        enabledString = StringUtil.toStringOrNull(sharedPreferences.get("PREF_KEY_CALL_ALERTS"));
        if (StringUtil.isNullOrEmpty(enabledString)) {
            enabled = PreferencesUtil.getBoolean(settings, "PHONE_CALL_ALERTS_ENABLED", true);
            sharedPreferences.put("PREF_KEY_CALL_ALERTS", enabled);
        }
    }
}
