/*
 * Checked exception whose constructors hand message and cause straight to Exception, so callers
 * can wrap a lower-level failure.
 */
package com.valdetec.exceptions;

public class NoInternetConnectivityException extends Exception {
	/**
	 * Leaves both the message and the cause null.
	 */
	public NoInternetConnectivityException() {
		super();
	}

	public NoInternetConnectivityException(String detailMessage) {
		super(detailMessage);
	}

	public NoInternetConnectivityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoInternetConnectivityException(Throwable throwable) {
		super(throwable);
	}
}
