/*
 * Turns text into a TokenPath. The lowercased body is split on single spaces, and each word
 * becomes either a literal StringToken (user mode) or a system token (rule mode). parseSystemToken
 * picks the first check that fits, in a fixed order. There is also a cached user-mode parse and
 * untyped list and map helpers.
 */
package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes a body and parses it into a list of tokens
 */
public class TokenUtil {

    public static Token parseUserToken(String token) {
        return new StringToken(token);
    }

    public static Token parseSystemToken(String token) {
        Token result = null;

        // Order matters: "**" is tested before "*". "{mobilenumber}" is case-insensitive, and any
        // word starting with "\\d" becomes a DigitsToken.
        if (token.equals("**")) {
            result = new InfiniteWildcardToken();
        } else if (token.equalsIgnoreCase("{mobilenumber}")) {
            result = new AnyValidMobileNumberToken();
        } else if (token.startsWith("\\d")) {
            result = new DigitsToken(token);
        } else if (token.equals("*")) {
            result = new WildcardToken();
        } else if (token.equals("")) {
            // empty tokens are skipped
        } else if (token.equalsIgnoreCase("com.valdetec.smartsms.AllToken")) {
            // do nothing for now
        } else if (token.startsWith("(") && token.endsWith(")")) {
            result = new ListToken(token);
        } else {
            result = new StringToken(token);
        }

        return result;
    }

    /**
     * The alias argument is ignored; this always parses in user mode.
     */
    public static TokenPath userParse(String body, boolean alias) {
        return parse(body, false);
    }

    public static TokenPath adminParse(String body) {
        return parse(body, true);
    }

    public static TokenPath parse(String body, boolean alias) {
        boolean isAlias = false;

        TokenPath result = null;

        // An empty body gives one empty StringToken rather than an empty path.
        if (body.equals("")) {
            // weird case, short circuit for now
            result = new TokenPath(new StringToken(""));
        } else {
            // a leading dot becomes its own token
            if (body.startsWith(".")) {
                // ".help me" becomes the tokens ".", "help" and "me".
                body = body.substring(1);
                isAlias = true;
            }

            if (body.endsWith(" ")) {
                // A trailing space becomes a trailing "*" token: "help " gives "help" and "*". In
                // user mode that "*" stays a literal word.
                body += "*";
            }

            // Only trailing empty strings are dropped, so "a  b" gives "a", "" and "b". The empty
            // part is skipped in system mode but kept as an empty literal in user mode.
            String[] parts = body.toLowerCase().split(" ");

            if (parts.length != 0) {
                List<Token> tokens = new ArrayList<Token>();

                if (isAlias) {
                    tokens.add(new StringToken("."));
                }

                for (String part : parts) {
                    Token token;

                    if (alias) {
                        token = parseSystemToken(part);
                    } else {
                        token = parseUserToken(part);
                    }

                    if (null != token) {
                        tokens.add(token);
                    }
                }

                result = new TokenPath(tokens);
            }

        }

        return result;
    }

    public static TokenPath parse(String body, Map requestCache) {
        // Always parses in user mode, and every caller with the same body receives the same cached
        // TokenPath instance.
        String key = "tokenPath" + body;

        TokenPath result;

        if (requestCache.containsKey(key)) {
            result = (TokenPath) requestCache.get(key);
        } else {
            result = parse(body, false);
            requestCache.put(key, result);
        }

        return result;
    }

    public static List createList(String... objects) {
        List result = new ArrayList();

        for (int i = 0; i < objects.length; i++) {
            result.add(objects[i]);
        }

        return result;

    }

    public static Map createMap(Object... objects) {
        Map result = new HashMap();

        // Reads keys and values in pairs: createMap("a", 1, "b", 2) maps a→1 and b→2. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < objects.length; i+=2) {
            result.put(objects[i], objects[i+1]);
        }

        return result;
    }
}
