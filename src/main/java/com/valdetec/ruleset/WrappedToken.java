package com.valdetec.ruleset;

/**
 * Signifies that this implementation exposes an underlying Token.
 */
public interface WrappedToken extends Token {

    /**
     * The token classes here unwrap this recursively in matches and same.
     */
    public Token getToken();

}
