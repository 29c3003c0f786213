/*
 * Runtime wrapper around a cause that marks a delivery failure as one not to retry.
 */
package com.valdetec.reliabledelivery;

public class NonRetryableRuntimeException extends RuntimeException {

    public NonRetryableRuntimeException(Throwable t) {
        super(t);
    }

}
