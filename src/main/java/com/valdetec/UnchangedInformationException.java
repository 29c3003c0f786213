package com.valdetec;

/**
 * An exception to use when the piece of data requested for updating has not
 * actually been changed.
 * 
 * This is a flow control exception! Use only when entering complicated flow control.
 * 
 * If you need to add more information to this, use the cause constructor. It is cheap to create 
 * this class. It must be cheap because every update costs a new instance.
 */
public class UnchangedInformationException extends Exception {

	private static final long serialVersionUID = -2075967803547485238L;
	
	/**
	 * Passes an empty message rather than none, so getMessage returns an empty string, not null.
	 */
	public UnchangedInformationException() {
		super("");
	}
}
