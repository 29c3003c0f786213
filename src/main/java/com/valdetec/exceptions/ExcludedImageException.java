/*
 * Checked exception with an empty detail message that callers must catch or declare.
 */
package com.valdetec.exceptions;

public class ExcludedImageException extends Exception {
	

	
	private static final long serialVersionUID = 6105830376895402582L;

	public ExcludedImageException() {
		super("");
	}


	
}
