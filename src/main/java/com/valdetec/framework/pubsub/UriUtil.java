package com.valdetec.framework.pubsub;

import com.valdetec.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Lets you parse
 */
public class UriUtil {

    // Once the cache grows past this size it is cleared
    private static final int MAX = 1000;

    /**
     * For the splat to work we need to convert /a/b/c into /a, /a/b and /a/b/c
     */
    private static Map<String, Collection<String>> cache = Collections.synchronizedMap(new HashMap<String, Collection<String>>());

    /**
     * Takes a uri like /core/logging and returns the likely possible scopes that it exists in.
     * Like: /core, /core/logging
     */
    public static Collection<String> parseIntoScopes(String uri) {

        // Clearing the whole map bounds its size without per-entry eviction.
        if (cache.size() > MAX) {
            cache.clear();
        }

        Collection<String> scopes = cache.get(uri);

        if (scopes != null) {
            return scopes;
        }

        StringBuilder stringBuilder = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(uri, "/");

        while (tokenizer.hasMoreElements()) {
            stringBuilder.append("/");
            stringBuilder.append(tokenizer.nextElement());
            uri = stringBuilder.toString();
            // Each pass adds one longer prefix, e.g. "/core/logging" gives "/core", then
            // "/core/logging".
            scopes = CollectionUtil.add(scopes, uri);
        }

        // Cached under the normalized uri built above
        cache.put(uri, scopes);

        return scopes;
    }

    /**
     * Strips one leading slash, then splits on "/", e.g. "/a/b" gives ["a", "b"].
     */
    public static Collection<String> parseIntoParts(String uri) {

        if (uri.startsWith("/")) {
            uri = uri.substring(1, uri.length());
        }

        return Arrays.asList(uri.split("\\/"));
    }

}
