/*
 * Lets callers use TNewKey against a loader keyed by TKey. Each key is converted with the
 * Converter, and the inner loader's value or search result is returned unchanged.
 */
package com.valdetec.resource;

import com.valdetec.util.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyConvertingResourceLoader<TNewKey, TValue, TKey> implements ResourceLoader<TNewKey, TValue> {

    private final ResourceLoader<TKey, TValue> internal;
    private final Converter<TNewKey, TKey> converter;

    public KeyConvertingResourceLoader(ResourceLoader<TKey, TValue> internal, Converter<TNewKey, TKey> converter){
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public TValue query(TNewKey key) throws Exception {
        return internal.query(converter.convert(key));
    }

    @Override
    public boolean search(TNewKey key) throws Exception {
        return internal.search(converter.convert(key));
    }

    @Override
    public List<TValue> queryAll(List<TNewKey> keys) throws Exception {
        // Converts and queries each key separately in list order; an empty list gives an empty
        // result, and any failing key aborts the whole call.
        List<TValue> returnVals = new ArrayList<TValue>();
       for(TNewKey key : keys){
           returnVals.add(query(key));
       }

        return returnVals;
    }
}
