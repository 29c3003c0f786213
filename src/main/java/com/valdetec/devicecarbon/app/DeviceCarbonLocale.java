package com.valdetec.devicecarbon.app;

import android.content.Context;

import com.valdetec.app.Locale;
import com.valdetec.format.Formatter;
import com.valdetec.format.MultipartFormatterAdapter;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.RegionCodeFormatter;
import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Region-code source backed by the settings store. The order is the stored value, then the phone,
 * then "US".
 */
public class DeviceCarbonLocale implements Locale {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCarbonLocale.class);

    final Context context;
    final KeyValueStore<String, String> settings;
    volatile Formatter<String> regionCodeFormatter;

    public DeviceCarbonLocale(Context context, KeyValueStore<String, String> settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public String getRegionCode() {
        return getOrSetRegionCode(context, settings);
    }

    /**
     * Double-checked locking on a volatile field builds the formatter once per instance. The
     * region code is captured on that first call, so a later stored value does not change this
     * formatter.
     */
    @Override
    public Formatter<String> getRegionCodeFormatter() {
        if (regionCodeFormatter == null) {
            synchronized (this) {
                if (regionCodeFormatter == null) {
                    LOGGER.debug("Creating new MultipartFormatterAdapter");
                    regionCodeFormatter = new StaticContentFormatterAdapter(
                            new MultipartFormatterAdapter(
                                    new RegionCodeFormatter(
                                            getRegionCode()))
                    );
                }
            }
        }

        return regionCodeFormatter;
    }

    /**
     * Only a region code found from the phone is written back to settings. The "US" fallback is
     * never stored, so the phone lookup runs again on the next call.
     */
    private static String getOrSetRegionCode(Context context, KeyValueStore<String, String> settings) {
        String regionCode = settings.get(DeviceCarbonSettings.REGION_CODE);

        if (!StringUtil.exists(regionCode)) {
            LOGGER.debug("RegionCode not in settings table. Checking line1Number");

            // do the heavy lifting to determine regionCode
            regionCode = PhoneUtil.getRegionCode(context);
            if (!StringUtil.isNullOrEmpty(regionCode)) {
                LOGGER.debug("Found regionCode from SIM: " + regionCode);
                settings.put(DeviceCarbonSettings.REGION_CODE, regionCode);
            } else {
                // we cant find it... going to just assume US
                LOGGER.debug("Could not determine regionCode!");
                regionCode = "US";
            }
        }

        return regionCode;
    }

}
