/*
 * A rule token that accepts any word made entirely of digits. The constructor argument is ignored,
 * so every instance uses the same pattern. same() compares numberOfDigits, which nothing in this
 * class changes from -1, so instances built here all compare as the same.
 */
package com.valdetec.ruleset;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitsToken implements Token {

    /**
     * Stays -1 unless set from outside, so same() compares -1 with -1.
     */
    int numberOfDigits = -1;

    Pattern pattern = null;

    public DigitsToken(String digitToken) {
        // The digitToken argument is not read. With matches(), "0042" passes, while "" and "42a"
        // fail.
        pattern = Pattern.compile("[\\d]+");
    }

    public boolean isMatching(String possibleMobileNumber) {
        Matcher matcher = pattern.matcher(possibleMobileNumber);
        return matcher.matches();
    }

    @Override
    public boolean matches(Token other) {
        boolean result = false;

        if (other instanceof StringToken) {
            String otherString = ((StringToken) other).content;
            result = isMatching(otherString);
        } else if (other instanceof WrappedToken) {
            result = matches(((WrappedToken) other).getToken());
        } else if (other instanceof WildcardToken) {
            result = true;
        } else {
            // Comparing against any other concrete kind, such as a ListToken's alternatives or an
            // InfiniteWildcardToken, throws.
            throw new RuntimeException("Cannot compare, wrong type");
        }

        return result;
    }

    @Override
    public boolean same(Token obj) {
        boolean result = false;

        if (obj instanceof DigitsToken) {
            result = ((DigitsToken) obj).numberOfDigits == this.numberOfDigits;
        } else if (obj instanceof WrappedToken) {
            result = same(((WrappedToken) obj).getToken());
        }

        return result;
    }
}
