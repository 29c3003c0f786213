/*
 * Queries the inner loader and restores each non-null TOldValue into TValue with the
 * RestorableConverter, leaving null as null. search passes through without conversion, so it can
 * report a key as present even when restoring its value would fail.
 */
package com.valdetec.resource;

import com.valdetec.concurrency.RestorableConverter;

import java.util.ArrayList;
import java.util.List;

public class ValueConvertingResourceLoader<TKey, TValue, TOldValue> implements ResourceLoader<TKey, TValue> {

    private final ResourceLoader<TKey, TOldValue> internal;
    private final RestorableConverter<TValue, TOldValue> converter;

    public ValueConvertingResourceLoader(ResourceLoader<TKey, TOldValue> internal, RestorableConverter<TValue, TOldValue> converter) {
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public TValue query(TKey key) throws Exception {
        TOldValue oldVal = internal.query(key);

        return oldVal != null ? converter.restore(oldVal) : null;

    }

    @Override
    public boolean search(TKey key) throws Exception {
        return internal.search(key);
    }

    @Override
    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TValue> returnVals = new ArrayList<TValue>();
       // Queries each key in order with conversion; an empty list gives an empty result, and the
       // first failure aborts the whole call.
       for(TKey key : keys){
           returnVals.add(query(key));
       }

        return returnVals;
    }

}
