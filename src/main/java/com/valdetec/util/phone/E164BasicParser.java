package com.valdetec.util.phone;

import com.valdetec.util.StringUtil;

/**
 * Parser that cleans the phone number and rebuilds it into an E.164 format.
 */
public class E164BasicParser extends BasePhoneNumberParser<String> {

    public E164BasicParser(BasePhoneNumberParser<String> fallbackParser) {
        super(fallbackParser);
    }

    @Override
    protected String get(PhoneNumberParams phoneNumberParams) throws FallbackParserException {
        // The original params are kept; the cleaned number is only used for the first attempt.
        String phoneNumber = getCleanNumber(phoneNumberParams.getPhoneNumber());

        // If nothing is left after cleaning the number then throw an exception
        if (StringUtil.isNullOrEmpty(phoneNumber))
            throw new FallbackParserException("Invalid Mobile Number: " + phoneNumberParams);

        try {
            return constructE164PhoneNumber(new PhoneNumberParams(phoneNumber, phoneNumberParams.getRegionCode()));
        }
        catch (FallbackParserException e) {
            // Defer to the fallback parser below
        }

        // Reached only when construction failed; this passes the original, uncleaned params on,
        // not the cleaned number.
        return super.get(phoneNumberParams);
    }
}
