/*
 * Checked exception whose constructors hand message and cause straight to Exception, so a failure
 * during setup can be wrapped with its cause.
 */
package com.valdetec.exceptions;

public class ServiceLocatorInitializationException extends Exception {
	/**
	 * Leaves both the message and the cause null.
	 */
	public ServiceLocatorInitializationException() {
		super();
	}

	public ServiceLocatorInitializationException(String detailMessage) {
		super(detailMessage);
	}

	public ServiceLocatorInitializationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServiceLocatorInitializationException(Throwable throwable) {
		super(throwable);
	}
}
