/*
 * Checked exception whose constructors hand message and cause straight to Exception, so a
 * lower-level failure can be wrapped.
 */
package com.valdetec.exceptions;

public class NoServiceAvailableException extends Exception {
	/**
	 * Leaves both the message and the cause null.
	 */
	public NoServiceAvailableException() {
		super();
	}

	public NoServiceAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public NoServiceAvailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoServiceAvailableException(Throwable throwable) {
		super(throwable);
	}
}
