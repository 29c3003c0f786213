/*
 * A rule token that accepts any word made only of digits with at most one leading plus sign.
 * Literal words are checked against the pattern; wrapped tokens are unwrapped first; wildcards
 * always match.
 */
package com.valdetec.ruleset;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnyValidMobileNumberToken implements Token {

    /**
     * matches() must cover the whole string: "+123" and "123" pass, while "12-3", "+" and "++1"
     * fail.
     */
    Pattern pattern = Pattern.compile("(\\+{0,1}\\d+)");

    public boolean isValidMobileNumber(String possibleMobileNumber) {
        Matcher matcher = pattern.matcher(possibleMobileNumber);
        return matcher.matches();
    }

    @Override
    public boolean matches(Token other) {
        boolean result = false;

        if (other instanceof StringToken) {
            String otherString = ((StringToken) other).content;
            result = isValidMobileNumber(otherString);
        } else if (other instanceof WrappedToken) {
            // Unwraps path or node wrappers recursively until a concrete token is reached.
            result = matches(((WrappedToken) other).getToken());
        } else if (other instanceof WildcardToken) {
            result = true;
        } else {
            // Any other concrete kind, such as a DigitsToken or InfiniteWildcardToken, throws.
            throw new RuntimeException("Cannot compare, wrong type");
        }

        return result;
    }

    @Override
    public boolean same(Token obj) {
        // All instances behave the same, so any two count as the same token when rule paths are
        // merged.
        if (obj instanceof AnyValidMobileNumberToken) {
            return true;
        }

        if (obj instanceof WrappedToken) {
            return same(((WrappedToken) obj).getToken());
        }

        return false;
    }
}
