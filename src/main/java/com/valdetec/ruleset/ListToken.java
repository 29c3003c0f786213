/*
 * Parses an alternatives group such as "(yes|y|*)" into system tokens. It matches when any
 * alternative matches, and otherwise falls back to comparing the whole raw text as a literal word.
 */
package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.List;

public class ListToken extends StringToken {

    List<Token> tokens;

    public ListToken(String token) {
        // content keeps the parentheses, so same() and the fallback compare the full "(yes|y)"
        // text.
        this.content = token;

        // remove parentheses

        token = token.substring(1).substring(0, token.length() - 2);

        // "(yes|y|*)" is trimmed to "yes|y|*", giving two StringTokens and a WildcardToken. Empty
        // parts, as in "(a||b)", parse to null and are dropped.
        String[] parts = token.split("\\|");

        tokens = new ArrayList<Token>();

        for (String part : parts) {
            Token parsed = TokenUtil.parseSystemToken(part);

            if (parsed != null) {
                tokens.add(parsed);
            }
        }
    }

    @Override
    public boolean matches(Token other) {

        if (tokens != null) {
            for (Token token : tokens) {
                if (token.matches(other)){
                    return true;
                }
            }
        }

        // Reached only when no alternative matched; it succeeds only for a literal equal to the
        // raw group text, or a wildcard.
        return super.matches(other);
    }
}
