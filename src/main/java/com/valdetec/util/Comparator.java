package com.valdetec.util;

/**
 * Base interface for message comparators
 *
 */
public interface Comparator<T> {
    /**
     * Equality, not ordering: implementations treat local and cloud differently, so argument order
     * matters.
     */
    boolean equals(T local, T cloud);
}
