package com.valdetec.util.phone;

/**
 * A phone number with the region code (ISO 3166 alpha-2, or "ZZ" for unknown) to read it in.
 */
public class PhoneNumberParams {

    private final String phoneNumber;
    private final String regionCode;

    public PhoneNumberParams(String phoneNumber, String regionCode) {
        this.phoneNumber = phoneNumber;
        this.regionCode = regionCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRegionCode() {
        return regionCode;
    }

    @Override
    public String toString() {
        return phoneNumber + " (" + regionCode + ")";
    }
}
