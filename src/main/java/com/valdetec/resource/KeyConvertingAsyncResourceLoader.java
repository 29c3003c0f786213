/*
 * Lets callers use TNewKey against an async loader keyed by TKey, converting each key with the
 * Converter before delegating, in both the blocking and callback forms. Values pass through
 * unchanged. The caller's callback reaches the inner loader through a raw cast, and is invoked
 * here directly only when conversion or the delegation call throws at once.
 */
package com.valdetec.resource;

import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;
import com.valdetec.util.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyConvertingAsyncResourceLoader<TNewKey, TValue, TKey> implements AsyncResourceLoaderAdapter<TNewKey, TValue> {

    private final AsyncResourceLoaderAdapter<TKey, TValue> internal;
    private final Converter<TNewKey, TKey> converter;

    public KeyConvertingAsyncResourceLoader(AsyncResourceLoaderAdapter<TKey, TValue> internal, Converter<TNewKey, TKey> converter){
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
        // Each key goes through query in order; an empty list yields an empty result, and the
        // first exception aborts the call and discards earlier values.
        List<TValue> returnVals = new ArrayList<TValue>();
       for(TNewKey key : keys){
           returnVals.add(query(key));
       }

        return returnVals;
    }

    @Override
    public void search(final TNewKey key, final Callback<AsyncResourceLoaderAdapter<TNewKey, TValue>, EventArgs<Boolean>> callback) {
        try {
            // A conversion or delegation failure is not thrown but reported to the callback, with
            // this loader as sender and the exception in throwable.
            internal.search(converter.convert(key), (Callback)callback);
        } catch (Exception e) {
            EventArgs<Boolean> args = new EventArgs<Boolean>();
            args.throwable = e;
            callback.onComplete(this, args);
        }
    }

    @Override
    public void search(TNewKey key, final Callback<AsyncResourceLoaderAdapter<TNewKey, TValue>, EventArgs<Boolean>> callback, Object tag) {
        // The tag is dropped; the call goes to the two-argument form.
        search(key, callback);
    }

    @Override
    public void query(TNewKey key, Callback<AsyncResourceLoaderAdapter<TNewKey, TValue>, EventArgs<TValue>> callback, Object tag) {
        // The tag is dropped here as well.
        query(key, callback);
    }

    @Override
    public void query(TNewKey key, final Callback<AsyncResourceLoaderAdapter<TNewKey, TValue>, EventArgs<TValue>> callback) {
        try {
            internal.query(converter.convert(key), (Callback)callback);
        } catch (Exception e) {
            EventArgs<TValue> args = new EventArgs<TValue>();
            args.throwable = e;
            callback.onComplete(this, args);
        }
    }
}
