package com.valdetec.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valdetec.util.phone.BasePhoneNumberParser;
import com.valdetec.util.phone.E164BasicParser;
import com.valdetec.util.phone.E164FallbackParser;
import com.valdetec.util.phone.FallbackParserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * E.164 helpers. Every number the app stores or compares is formatted by getE164Number (which
 * RegionCodeFormatter uses too), so all paths give the same form.
 */
public class InternationalNumberUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternationalNumberUtil.class);

    /**
     * Tries the number in the given region, then as an international number.
     */
    private static final BasePhoneNumberParser<String> E164_PARSER = new E164BasicParser(new E164FallbackParser(null));

    private InternationalNumberUtil() {
    }

    /**
     * "2068675309" in "US" gives "+12068675309". Short codes and other invalid numbers throw.
     */
    public static String getE164Number(String number, String regionCode) throws FallbackParserException {
        return E164_PARSER.parse(number, regionCode);
    }

    /**
     * True only for a valid number already in E.164 form, such as "+12068675309".
     */
    public static boolean isValidInternationalNumber(String number) {
        if (StringUtil.isNullOrEmpty(number)) {
            return false;
        }
        try {
            return number.equals(E164_PARSER.parse(number, "ZZ"));
        } catch (FallbackParserException e) {
            return false;
        }
    }

    /**
     * "+12068675309" gives "2068675309". A number without a country code throws.
     */
    public static String getNationalNumber(String number) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.getNationalSignificantNumber(util.parse(number, "ZZ"));
    }

    /**
     * A +1 number gives its ten national digits ("+12068675309" gives "2068675309"); anything else
     * comes back unchanged.
     */
    public static String getValdetecDomesticFromNANPAInternationalNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, "ZZ");
            if (phoneNumber.getCountryCode() == 1) {
                return util.getNationalSignificantNumber(phoneNumber);
            }
        } catch (NumberParseException e) {
            LOGGER.debug("Not an international number: " + number + " " + e);
        }
        return number;
    }
}
