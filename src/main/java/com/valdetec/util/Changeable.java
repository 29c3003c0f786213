/*
 * Mutable holder for one value that can be shared and updated by reference. It starts as null or
 * as the given default.
 */
package com.valdetec.util;

public class Changeable<T>{
    private T value;
    public Changeable() {
        this.value = null;
    }
    public Changeable(T defaultValue) {
        this.value = defaultValue;
    }
    public void setValue(T newValue) {
        this.value = newValue;
    }
    public T getValue() {
        return this.value;
    }
    public boolean isValueNull() {
        return (this.value == null);
    }
}
