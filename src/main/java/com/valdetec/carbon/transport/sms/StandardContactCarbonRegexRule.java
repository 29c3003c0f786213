/*
 * Holds a compiled regular expression with five int settings, package-visible to other code here,
 * that default to 0 through 4 and are replaced together by the six-argument constructors.
 */
package com.valdetec.carbon.transport.sms;

import java.util.regex.Pattern;

public class StandardContactCarbonRegexRule {
    Pattern regexp;
    int numberIndex = 0;
    int firstName = 1;
    int lastName = 2;
    int phoneType = 3;
    int imageUrl = 4;

    public StandardContactCarbonRegexRule() {

    }

    /**
     * Compiles with CASE_INSENSITIVE and DOTALL, so letter case is ignored and '.' also matches
     * line breaks; only the no-argument constructor keeps the default settings.
     */
    public StandardContactCarbonRegexRule(String regex, int numberIndex, int firstName, int lastName, int phoneType, int imageUrl) {
        this(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL), numberIndex, firstName, lastName, phoneType, imageUrl);
    }

    public StandardContactCarbonRegexRule(Pattern regexp, int numberIndex, int firstName, int lastName, int phoneType, int imageUrl) {
        this();
        this.regexp = regexp;
        this.numberIndex = numberIndex;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneType = phoneType;
        this.imageUrl = imageUrl;
    }
}
