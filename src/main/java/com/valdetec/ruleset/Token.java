package com.valdetec.ruleset;

/**
 * Abstraction representing parts of the path.
 */
public interface Token {

    /**
     * Return true if me and the passed token match. That is
     * if my rule matches.
     */
    public boolean matches(Token other);

    /**
     * Return TRUE if the tokens represent the same data.
     *
     * If the two sides use identical words (regardless of semantic meaning)
     * then return true. This method is to help avoid duplicate rules.
     */
    public boolean same(Token other);

}
