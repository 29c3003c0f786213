/*
 * Tries the loaders in iteration order and returns the first hit, treating an exception from one
 * loader as a miss as long as some later loader hits. For query, the SkipCondition decides what
 * counts as a miss. If nothing hits and at least one loader threw, an exception replaces the empty
 * result.
 */
package com.valdetec.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a list of loaders, that may throw exceptions, and uses a skip condition to determine what to do
 */
public class ListResourceLoaderAdapter<TKey, TValue> implements ResourceLoader<TKey, TValue> {

    /**
     * Only query reads this; search always skips loaders that return false.
     */
    public enum SkipCondition {
        SEARCH,
        NULL
    }

    private final Iterable<ResourceLoader<TKey, TValue>> loader;
    private final SkipCondition condition;

    public <T extends ResourceLoader<TKey, TValue>> ListResourceLoaderAdapter(Iterable<T> loader, SkipCondition condition) {
        // The field is set before the null check, but a null argument still makes the constructor
        // throw.
        this.loader = (Iterable<ResourceLoader<TKey, TValue>>)loader;
        this.condition = condition;

        if (condition == null || loader == null) {
            throw new IllegalArgumentException("params cannot be null");
        }
    }

    @Override
    public boolean search(TKey key) throws Exception {

        boolean caughtException = false;
        // Stops at the first loader that returns true. For example, if A throws and B returns
        // true, the result is true and A's exception is discarded.
        for (ResourceLoader<TKey, TValue> current : loader) {
            try {
                boolean result = current.search(key);
                if (!result) continue;

                return true;
            } catch (Exception e) {
                caughtException = true;
                continue;
            }
        }

        // Reached only when no loader returned true: if A throws and B returns false, this throws;
        // if all return false, the result is false.
        if (caughtException) {
            throw new Exception("One or more loaders threw and exception and they all returned null");
        }

        return false;
    }

    @Override
    public TValue query(TKey key) throws Exception {

        boolean caughtException = false;
        // Stays null after the loop, because any loader that yields a value returns at once, and a
        // throwing loader leaves it unchanged.
        TValue value = null;
        for (ResourceLoader<TKey, TValue> current : loader) {
            try {
                switch (condition) {
                    case NULL:
                        // Under NULL, a loader counts as a hit only when it returns a non-null
                        // value.
                        value = current.query(key);
                        if (value == null) {
                            continue;
                        }
                        break;
                    case SEARCH:
                        if (!current.search(key)) {
                            continue;
                        }
                        // if this throws it will be handled by the catch
                        value = current.query(key);
                        break;
                    default:
                        throw new RuntimeException("This can never happen");
                }

                return value;
            } catch (Exception e) {
                // An exception from search or query moves the loop on to the next loader.
                caughtException = true;
            }
        }

        if (caughtException) {
            throw new Exception("One or more loaders threw and exception and they all returned null");
        }

        return value;
    }


    @Override
    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        // Runs the full loader scan once per key, in order; one key that ends in an exception
        // aborts the whole list.
        List<TValue> returnVals = new ArrayList<TValue>();
       for(TKey key : keys){
           returnVals.add(query(key));
       }

        return returnVals;
    }

}
