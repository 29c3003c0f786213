/*
 * Checked exception with an empty detail message that callers must catch or declare.
 */
package com.valdetec.exceptions;

public class DuplicateKeyException extends Exception {
	

	
	private static final long serialVersionUID = 610593121895402582L;

	public DuplicateKeyException() {
		super("");
	}


	
}
