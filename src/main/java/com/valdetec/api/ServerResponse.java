/*
 * Holds one parsed server reply: the raw text, the success flag, the "response" value and a type
 * label set by JsonParser. The accessors view response as an object or an array and return null
 * when its shape does not match. A JSON error from a missing key is printed and also turned into
 * null.
 */
package com.valdetec.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    public String jsonString;
    public boolean success;
    public Object response;
    public String type;

    public String getString(String key) {
        String value = null;

        try {
            JSONObject object = responseAsObject();

            if (object != null) {
                // getString throws on a missing key, which the catch below turns into null.
                value = object.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public JSONArray responseAsArray() {
        if (response instanceof JSONArray) {
            return (JSONArray) response;
        }

        return null;
    }

    public JSONObject responseAsObject() {
        if (response instanceof JSONObject) {
            return (JSONObject) response;
        }

        return null;
    }

    /**
     * Assumes that response is a JSONArray
     */
    public Object getAt(int index) {
        Object object = null;

        try {
            JSONArray array = responseAsArray();

            if (array != null) {
                // An out-of-range index throws JSONException and so yields null.
                object = array.get(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Gets data as if response is JSONObject   and index is the name of the array object
     */
    public JSONArray getJsonArray(String index) {
        JSONArray array = null;
        JSONObject object = responseAsObject();

        if (object != null) {
            array = object.optJSONArray(index);

            // An empty array is reported as null, the same as a missing one, so callers need to
            // test only for null.
            if (array != null && array.length() < 1) {
                return null;
            }
        }

        return array;
    }

    /**
     * Assumes that response is JSONObject with values that you can getJSONObject from
     */
    public JSONObject getObject(String index) {
        try {
            JSONObject object = responseAsObject();

            if (object != null) {
                // A missing key or a non-object value ends up as null.
                return object.getJSONObject(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        return jsonString + " " + success + " " + response + " " + type;
    }
}
