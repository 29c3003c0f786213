package com.valdetec.util;

import com.valdetec.format.Formatter;
import com.valdetec.util.phone.FallbackParserException;

/**
 * Formats numbers to E.164 in one region. Short codes, e-mail addresses and other numbers that
 * are not valid phone numbers come back unchanged.
 */
public class RegionCodeFormatter implements Formatter<String> {

    private final String regionCode;

    public RegionCodeFormatter(String regionCode) {
        this.regionCode = regionCode;
    }

    @Override
    public String format(String number) {
        try {
            return InternationalNumberUtil.getE164Number(number, regionCode);
        } catch (FallbackParserException e) {
            return number;
        }
    }
}
