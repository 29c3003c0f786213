/*
 * Builds request parameter maps and turns raw response text into a ServerResponse for the DAO
 * classes, using the API host read once at class load. Callers start with a null map and reassign
 * the result of each appendParameter call.
 */
package com.valdetec.dao;

import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.api.JsonParser;
import com.valdetec.api.ServerResponse;
import com.valdetec.api.SyncConnection;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoUtil {

    private static final Logger logger = LoggerFactory.getLogger(DaoUtil.class);

    /**
     * Host that API call are set against
     */
    static final String host;

    static {
        host = ApiConnectionConfiguration.API_HOST;
    }

    private DaoUtil() {

    }

    static boolean isLoggedIn(SyncConnection connection) {
        return !StringUtil.isNullOrEmpty(connection.getSessionKey());
    }

    /**
     * Long values are sent as decimal text, so appendParameter(null, "page", 3L) yields a new map
     * holding "page" -> "3".
     */
    static Map<String, Object> appendParameter(Map<String, Object> params, String paramName, long paramValue) {
        return appendParameter(params, paramName, String.valueOf(paramValue));
    }

    static Map<String, Object> appendParameter(Map<String, Object> params, String paramName, Object paramValue) {
        if (paramValue == null)
            return params;
        if (paramName == null)
            return params;
        if (paramName.length() < 1)
            return params;
        // A null or empty params is replaced by a fresh map, so only the returned map is sure to
        // hold the entry; a null value or a null or empty name returns params as passed.
        if (params == null || params.isEmpty()) {
            params = new HashMap<String, Object>();
        }
        params.put(paramName, paramValue);
        return params;
    }

    static Map<String, Object> appendParameter(Map<String, Object> params, String paramName, boolean paramValue) {
        return appendParameter(params, paramName, String.valueOf(paramValue));
    }

    /**
     * Returns null for null or empty text and when JSON parsing fails, so callers must handle a
     * null result.
     */
    static ServerResponse parseResponse(String response) {
        if (response == null || response.length() < 1) {
            return null;
        }
        try {
            return JsonParser.parseHttpResponse(response);
        } catch (JSONException ex) {
            logger.error("Error login in", ex);
        }
        return null;
    }
}
