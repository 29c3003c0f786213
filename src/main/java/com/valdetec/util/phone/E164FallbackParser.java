/*
 * Runs the inherited clean-and-rebuild parsing, but always replaces the caller's region code with
 * "ZZ" before it does.
 */
package com.valdetec.util.phone;

public class E164FallbackParser extends E164BasicParser {

    public E164FallbackParser(BasePhoneNumberParser<String> fallbackParser) {
        super(fallbackParser);
    }

    @Override
    protected String get(PhoneNumberParams phoneNumberParams) throws FallbackParserException {
        return super.get(new PhoneNumberParams(phoneNumberParams.getPhoneNumber(), "ZZ"));
    }
}
