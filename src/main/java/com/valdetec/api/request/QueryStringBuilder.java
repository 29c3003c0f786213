package com.valdetec.api.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Appends parameters to a url as a query string.
 */
public final class QueryStringBuilder {

    private QueryStringBuilder() {
    }

    /**
     * Values are URL-encoded and null values are left out. The first parameter is joined with "?",
     * or with "&" when the url already has a query.
     */
    public static String getUrl(String url, Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            builder.append(separator)
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            separator = '&';
        }

        return builder.toString();
    }
}
