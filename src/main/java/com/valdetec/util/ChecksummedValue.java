/*
 * Read-only pair of a value and a checksum string. Both are fixed at construction and neither is
 * checked against the other.
 */
package com.valdetec.util;

public class ChecksummedValue<T> {
    private T value;
    private String checksum;

    public ChecksummedValue(final T value, final String checksum) {
        this.value = value;
        this.checksum = checksum;
    }

    public T getValue() {
        return value;
    }

    public String getChecksum() {
        return checksum;
    }
}
