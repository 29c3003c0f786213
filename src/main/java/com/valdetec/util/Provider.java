package com.valdetec.util;

/**
 * Generic provider object
 */
public interface Provider<T> {
	/**
	 * Get the value.
	 */
	T get();
}
