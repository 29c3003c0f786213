package com.valdetec.android;

import java.io.Serializable;

public interface Sms extends Serializable {

	/**
	 * Values returned by getDirection. Serializable lets an Sms ride as an intent extra.
	 */
	public static final int OUTBOUND = 0;
	public static final int INBOUND = 1;

	public abstract long getTimestamp();

	public abstract int getId();

	public abstract int getDirection();

	/**
	 * Get the outbound/inbound address. Phone number or shortcode or email
	 * address
	 * 
	 * @return
	 */
	public abstract String getAddress();

	public abstract String getBody();

	public abstract boolean isRead();

	public abstract String getMimeType();

}
