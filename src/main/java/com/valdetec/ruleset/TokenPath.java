/*
 * A cursor over a token list. getNext builds a new path that shares the same list at index + 1,
 * leaving the original unchanged, so paths can be handed down the tree recursively. As a
 * WrappedToken, it stands for its current token in comparisons.
 */
package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tokens with a position pointing at the current token.
 */
public class TokenPath implements WrappedToken {

    List<Token> tokens;

    int index = 0;

    public TokenPath(Token token) {
        tokens = new ArrayList<Token>();
        tokens.add(token);
    }

    public TokenPath(List<Token> tokens) {
        this(tokens, 0);
    }

    public TokenPath(List<Token> tokens, int start) {
        // The list is shared by reference with every path derived from it.
        this.index = start;
        this.tokens = tokens;
    }

    /**
     * No bounds check is made here; calling getCurrent past the end throws
     * IndexOutOfBoundsException.
     */
    public TokenPath getNext() {
        return new TokenPath(tokens, index + 1);
    }
    public boolean hasNext() {
        // With 3 tokens, index 1 gives 3 > 2, which is true, while index 2 gives false.
        return tokens.size() > index + 1;
    }

    public Token getCurrent() {
        return tokens.get(index);
    }

    @Override
    public boolean matches(Token other) {
        return getCurrent().matches(other);
    }

    @Override
    public boolean same(Token other) {
        return getCurrent().same(other);
    }

    @Override
    public Token getToken() {
        return getCurrent();
    }
}
