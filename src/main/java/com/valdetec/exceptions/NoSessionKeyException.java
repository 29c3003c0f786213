/*
 * Checked exception for a missing session key, with a fixed default message.
 */
package com.valdetec.exceptions;

public class NoSessionKeyException extends Exception {
  private static final String DEFAULT_MSG = "No session key available!";

  private static final long serialVersionUID = -8471706457982319665L;

  /**
   * Falls back to DEFAULT_MSG, so this form always has a message.
   */
  public NoSessionKeyException() {
    super(DEFAULT_MSG);
  }

  public NoSessionKeyException(String msg) {
    super(msg);
  }

}
