/*
 * A no-argument source of one value, whose provide may throw any exception.
 */
package com.valdetec.resource;

public interface ResourceProvider<T> {
    T provide() throws Exception;
}
