/*
 * Keeps a newest-first stack with a size cap: push puts the value at the front of a linked list,
 * and once the list grows past cap it removes the oldest value from the tail. That value goes to
 * the leavingStack callback, with this stack as sender.
 */
package com.valdetec.collection;

import com.valdetec.concurrency.Callback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedDepthStack<TValue> implements Iterable<TValue>, Stack<TValue> {

    private static final Logger logger = LoggerFactory.getLogger(FixedDepthStack.class);
    private final List<TValue> vals = new LinkedList<TValue>();
    private final int cap;
    private final Callback<Object, TValue> leavingStack;

    public FixedDepthStack(int cap, Callback<Object, TValue> leavingStack) {
        this.cap = cap;
        this.leavingStack = leavingStack;
    }

    @Override
    public Iterator<TValue> iterator() {
        return vals.iterator();
    }

    @Override
    public TValue pop() {
        return vals.size() > 0 ? vals.remove(0) : null;
    }

    @Override
    public TValue peek() {
        return vals.size() > 0 ? vals.get(0) : null;
    }

    @Override
    public void push(TValue val) {
        // Index 0 is the top, so pop and peek read the same end and return null when empty. With
        // cap 2, pushing a, b, c leaves [c, b] and hands a to the callback.
        vals.add(0, val);
        if (vals.size() > cap) {
            leavingStack.onComplete(this, vals.remove(vals.size() - 1));
            logger.warn("Exceeeded cap");
        }
    }
}
