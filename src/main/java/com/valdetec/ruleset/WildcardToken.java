/*
 * A single-position wildcard that matches any token. same() is true only for another
 * WildcardToken, directly or after unwrapping, so rule paths that share a "*" merge into one node.
 */
package com.valdetec.ruleset;

/**
 * Matches all values (wildcard)
 */
public class WildcardToken implements Token {

    @Override
    public boolean matches(Token other) {
        return true;
    }

    @Override
    public boolean same(Token obj) {
        boolean result = false;

        if (obj instanceof WildcardToken) {
            result = true;
        } else if (obj instanceof WrappedToken) {
            result = same(((WrappedToken) obj).getToken());
        }

        return result;
    }

    /**
     * Prints the same "*" text that TokenUtil parses into this token.
     */
    public String toString() {
        return "*";
    }
}
