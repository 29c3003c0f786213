/*
 * Holds one tracking event in final fields, all set once by the constructor: two identifying keys,
 * an event type and subtype, a free-form payload and a date. MetricsUtil.post(MetricsEvent,
 * String) unpacks these fields into the multi-field event request.
 */
package com.valdetec.util;

import java.io.Serializable;
import java.util.Date;

/**
 * general event tracking
 * 
 *
 */
public class MetricsEvent implements Serializable {
	
	public MetricsEvent(String key, String subkey, String event, String subevent, String payload, Date date){
		this.key = key; 
		this.subkey = subkey; 
		this.event = event; 
		this.subevent = subevent;
		this.payload = payload;
		this.date = date; 
	}
	
	
	private final String key;
	
	private final String subkey;
	
	private final String event;
	
	private final String subevent;
	
	private final String payload;
	
	private final Date date;


	public String getKey() {
		return key;
	}


	public String getSubkey() {
		return subkey;
	}


	public String getEvent() {
		return event;
	}


	public String getSubevent() {
		return subevent;
	}


	public String getPayload() {
		return payload;
	}


	public Date getDate() {
		return date;
	}

	
	

}
