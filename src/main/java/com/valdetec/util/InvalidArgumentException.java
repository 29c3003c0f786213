package com.valdetec.util;

/**
 * Used to indicate the arguments are bad
 * 
 *
 */
public class InvalidArgumentException extends Exception {
	

	/**
	 * A fixed value keeps serialized forms compatible when the class changes.
	 */
	private static final long serialVersionUID = -4417818108035401835L;

	public InvalidArgumentException(String message) {
		super(message);
	}

}
