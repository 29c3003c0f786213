package com.valdetec.android.util;

import org.json.JSONException;

/**
 * An object that can write itself as a JSON string.
 */
public interface Jsonable {
    String toJson() throws JSONException;
}
