package com.valdetec.util.phone;

/**
 * Thrown when a parser, and every fallback below it, cannot read a number.
 */
public class FallbackParserException extends Exception {

    public FallbackParserException(String message) {
        super(message);
    }

    public FallbackParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
