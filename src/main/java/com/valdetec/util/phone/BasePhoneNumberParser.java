package com.valdetec.util.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A parser that hands a number it cannot read to its fallback parser.
 */
public abstract class BasePhoneNumberParser<T> {

    private final BasePhoneNumberParser<T> fallbackParser;

    protected BasePhoneNumberParser(BasePhoneNumberParser<T> fallbackParser) {
        this.fallbackParser = fallbackParser;
    }

    public T parse(String phoneNumber, String regionCode) throws FallbackParserException {
        return get(new PhoneNumberParams(phoneNumber, regionCode));
    }

    /**
     * Defers to the fallback parser; throws when there is none.
     */
    protected T get(PhoneNumberParams phoneNumberParams) throws FallbackParserException {
        if (fallbackParser == null) {
            throw new FallbackParserException("No parser could read " + phoneNumberParams);
        }
        return fallbackParser.get(phoneNumberParams);
    }

    /**
     * Keeps only the digits, and a leading '+'. Null stays null.
     */
    protected String getCleanNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        return phoneNumber.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * Formats a valid number in E.164. Short codes and other invalid numbers throw.
     */
    protected String constructE164PhoneNumber(PhoneNumberParams phoneNumberParams) throws FallbackParserException {
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phoneNumberParams.getPhoneNumber(), phoneNumberParams.getRegionCode());
            if (!util.isValidNumber(number)) {
                throw new FallbackParserException("Not a valid number: " + phoneNumberParams);
            }
            return util.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            throw new FallbackParserException("Cannot parse " + phoneNumberParams, e);
        }
    }
}
