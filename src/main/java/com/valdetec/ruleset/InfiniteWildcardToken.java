/*
 * Matches any token without inspecting it. same() is true only for another InfiniteWildcardToken,
 * directly or behind wrappers, so tree building treats all such tokens as one.
 */
package com.valdetec.ruleset;

/**
 * Matches all values (wildcard), infinitely (unlimited number of tokens)
 */
public class InfiniteWildcardToken implements Token {

    @Override
    public boolean matches(Token other) {
        return true;
    }

    @Override
    public boolean same(Token obj) {
        boolean result = false;

        if (obj instanceof InfiniteWildcardToken) {
            result = true;
        } else if (obj instanceof WrappedToken) {
            result = same(((WrappedToken) obj).getToken());
        }

        return result;
    }

}
