/*
 * Immutable description of a timer. It holds a topic uri to publish on when the timer fires, a
 * delay or period in milliseconds, an optional serializable payload and a recurring flag. The
 * shorter constructors fill in defaults.
 */
package com.valdetec.android.scheduler;

import java.io.Serializable;

public class ScheduleRequest<T extends Serializable> {

	/**
	 * Delay before a one-shot fire, or the period between recurring fires, in milliseconds.
	 */
	private final long interval;
	private final String uri;
    private final T payload;
	private final boolean recurring;
	
	public ScheduleRequest(String uri, long interval, T payload, boolean recurring) {
		this.interval = interval;
		this.uri = uri;
        this.payload = payload;
		this.recurring = recurring;
	}
	
	public ScheduleRequest(String uri, long interval, T payload) {
		this(uri, interval, payload, false);
	}
	
	public ScheduleRequest(String uri, long interval) {
		this(uri, interval, null, false);
	}
	
	public ScheduleRequest(String uri, long interval, boolean recurring) {
		this(uri, interval, null, recurring);
	}

    /**
     * Defaults to a one-shot request of 15000 ms (15 seconds) with no payload.
     */
    public ScheduleRequest(String uri) {
		this(uri, 15000, null, false);
	}
	
	public long getInterval() {
		return interval;
	}
	
	public boolean isRecurring() {
		return recurring;
	}
	
	public String getUri() {
		return uri;
	}
	
	public T getPayload() {
		return payload;
	}
}
