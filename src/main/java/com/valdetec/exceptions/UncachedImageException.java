/*
 * Checked exception with an empty detail message that callers must catch or declare.
 */
package com.valdetec.exceptions;

public class UncachedImageException extends Exception {
	

	
	private static final long serialVersionUID = -8265205480676069887L;

	public UncachedImageException() {
		super("");
	}


	
}
