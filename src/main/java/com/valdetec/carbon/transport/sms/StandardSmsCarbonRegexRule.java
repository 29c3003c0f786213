/*
 * Pairs a compiled regular expression with five int settings that default to 1 through 5; no
 * constructor here changes them.
 */
package com.valdetec.carbon.transport.sms;

import java.util.regex.Pattern;

public class StandardSmsCarbonRegexRule {
    Pattern regexp;
    int numberIndex = 1;
    int keyIndex = 2;
    int bodyIndex = 3;
    int optionalArguments1 = 4;
    int optionalArguments2 = 5;

    public StandardSmsCarbonRegexRule() {

    }

    /**
     * Compiled case-insensitive with DOTALL, so '.' spans line breaks.
     */
    public StandardSmsCarbonRegexRule(String regexp) {
        this(Pattern.compile(regexp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
    }

    public StandardSmsCarbonRegexRule(Pattern regexp) {
        this();
        this.regexp = regexp;
    }
}
