package com.valdetec.app;

import com.valdetec.format.Formatter;

/**
 * The device's region, used to read and format phone numbers.
 */
public interface Locale {

    String getRegionCode();

    Formatter<String> getRegionCodeFormatter();
}
