package com.valdetec.util.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberUtil {

    private PhoneNumberUtil() {
    }

    /**
     * National format for a number of the given region, international format otherwise.
     */
    public static String getPhoneNumberForDisplay(String mobileNumber, String regionCode) throws NumberParseException {
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = util.parse(mobileNumber, regionCode);
        return util.format(number, regionCode.equalsIgnoreCase(util.getRegionCodeForNumber(number))
                ? com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                : com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }
}
