/*
 * Sends tracking events as form parameters through HttpUtil.post to two endpoints built from
 * DefaultClient.host. One overload posts a product and mobile-number event to the single-event
 * path. Another posts a key, subkey and session event to the events path, and a third unpacks a
 * MetricsEvent into that one. After each post the raw response text is checked for a success
 * marker, and a RuntimeException is thrown when the marker is absent or the response is null, so
 * failure reaches callers as an exception rather than a return value.
 */
package com.valdetec.util;

import com.valdetec.api.DefaultClient;
import com.valdetec.signals2.presence.UserAgentCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for general metrics and tracking
 * 
 * 
 */
public class MetricsUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetricsUtil.class);

	public static final String METRICS_EVENT = DefaultClient.host + "/metrics/event";
	
	public static final String METRICS_EVENTS = DefaultClient.host + "/metrics/events";

	/**
	 * The seven-argument overload takes event and subevent before key and subkey, so the getters
	 * are passed in that order, not in constructor order.
	 */
	public static void post(MetricsEvent event, String sessionKey) throws Exception{
		post(event.getEvent(), event.getSubevent(), event.getKey(), event.getSubkey(), event.getPayload(), event.getDate(), sessionKey);
	}
	
	public static void post(UserAgentCategory product, String mobileNumber,  String event, String subevent, String payload) throws Exception {

		// Only product and mobile number are required; event, subevent and payload are optional
		// and are sent only when StringUtil.exists accepts them.
		if (product == null || StringUtil.isNullOrEmpty(mobileNumber)) {
			throw new Exception("Missing required parameter.");
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product", product.toString()));
		params.add(new BasicNameValuePair("mobileNumber", mobileNumber));
		
		if (StringUtil.exists(event)) {
			params.add(new BasicNameValuePair("event", event));
		}

		if (StringUtil.exists(subevent)) {
			params.add(new BasicNameValuePair("subevent", subevent));
		}
		
		if (StringUtil.exists(payload)) {
			params.add(new BasicNameValuePair("payload", payload));
		}
		String response = HttpUtil.post(METRICS_EVENT, params);

		LOGGER.debug("Metrics event posted. Response: " + response);

		// Success is a plain substring test on the body: a response containing success:true
		// passes, and nothing is parsed.
		if (response == null || !response.contains("success:true")) {
			throw new RuntimeException("Not successful!");
		}
	}
	
	
	public static void post(String event, String subevent, String key, String subkey, String payload, Date date, String sessionKey) throws Exception {
      
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Key, subKey and session are added unconditionally, even when null, unlike the optional
        // fields below.
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("subKey", subkey));
        
        params.add(new BasicNameValuePair("session", sessionKey));

        if (StringUtil.exists(event)) {
        	params.add(new BasicNameValuePair("eventType", event));
        }

        if (StringUtil.exists(subevent)) {
        	params.add(new BasicNameValuePair("eventSubType", subevent));
        }

        if (StringUtil.exists(payload)) {
        	params.add(new BasicNameValuePair("payload", payload));
        }
        
        // The date is sent as epoch milliseconds, e.g. a Date whose getTime() is 1000 sends
        // dateCreated=1000; a null date omits the field.
        if(date != null){
            params.add(new BasicNameValuePair("dateCreated", String.valueOf(date.getTime())));
        }

        String response = HttpUtil.post(METRICS_EVENTS, params);

        LOGGER.debug("Metrics event posted. Response: " + response);

        // Here the marker has a quote after success, so it matches a JSON-style body such as
        // {"success":true}.
        if (response == null || !response.contains("success\":true")) {
            throw new RuntimeException("Not successful!");
        }
    }

}
