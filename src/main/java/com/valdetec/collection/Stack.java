/*
 * Contract for a LIFO stack that can also be iterated.
 */
package com.valdetec.collection;

public interface Stack<TValue> extends Iterable<TValue> {
    TValue peek();

    TValue pop();

    void push(TValue val);
}
