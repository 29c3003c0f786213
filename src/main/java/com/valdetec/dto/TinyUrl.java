/*
 * Holds a key and its tiny URL string; each setter returns this so calls can be chained.
 */
package com.valdetec.dto;

public class TinyUrl {
	private String key,
				   tinyUrl;


	public String getKey() {
		return key;
	}


	public TinyUrl setKey(String key) {
		this.key = key;
		return this;
	}


	public String getTinyUrl() {
		return tinyUrl;
	}


	public TinyUrl setTinyUrl(String tinyUrl) {
		this.tinyUrl = tinyUrl;
		return this;
	}
	
}
