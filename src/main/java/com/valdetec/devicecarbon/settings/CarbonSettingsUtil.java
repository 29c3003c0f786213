/*
 * Copies every row of the settings table into shared preferences through SharedPreferencesManager.
 * It is called from the database helper's onDowngrade before the table is dropped.
 */
package com.valdetec.devicecarbon.settings;

import android.content.Context;

import com.valdetec.util.SharedPreferencesManager;
import com.valdetec.util.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonSettingsUtil {
    private static final Logger logger = LoggerFactory.getLogger(CarbonSettingsUtil.class);
    
    /**
     * Method to migrate from the carbon settings table to shared preferences, before the table is dropped
     */
    public static void migrateToSharedPreferences(Context context) {
        List<CarbonSettings> allSettings = CarbonSettingsDataProvider.listCarbonSettings(context);
        // Null entries in the list are skipped.
        for (CarbonSettings settings : allSettings) {
            if (settings != null) {
                SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
                // IS_ON is written as a boolean and only when its value is "true" in any case, so
                // a false or other IS_ON is not copied. Every other key is copied as a string.
                if (StringUtil.equalsIgnoreCase(settings.key, "IS_ON")) {
                    if (StringUtil.equalsIgnoreCase(settings.value, String.valueOf(true))) {
                        logger.debug("Turning carbon on in shared preferences from settings table");
                        manager.putBoolean(settings.key, Boolean.valueOf(settings.value));
                    }
                } else {
                    manager.putString(settings.key, settings.value);
                }
            }
        }
    }
}
