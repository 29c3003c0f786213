/*
 * Builds a JSON object from a UserAgent with six keys: platform, platformVersion, product,
 * productVersion, make and model.
 */
package com.valdetec.signals;

import com.valdetec.dto.UserAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignalsUtil {

    public static JSONObject toJson(UserAgent userAgent) {
        // A HashMap backs the object, so the order of keys in the output is not fixed.
        Map<String, Object> userAgentMap = new HashMap<String, Object>();

        userAgentMap.put("platform", userAgent.getPlatform());
        userAgentMap.put("platformVersion", userAgent.getPlatformVersion());
        userAgentMap.put("product", userAgent.getProduct());
        userAgentMap.put("productVersion", userAgent.getProductVersion());
        userAgentMap.put("make", userAgent.getMake());
        userAgentMap.put("model", userAgent.getModel());

        return new JSONObject(userAgentMap);
    }

}
