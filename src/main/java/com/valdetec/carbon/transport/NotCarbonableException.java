/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.valdetec.carbon.transport;

public class NotCarbonableException extends RuntimeException {
	public NotCarbonableException(String message) {
		super(message);
	}
}
