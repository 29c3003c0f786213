/*
 * Turns an async loader of TOldValue into one of TValue by applying the RestorableConverter's
 * restore to every non-null result. The blocking query converts inline. The callback query wraps
 * the caller's callback so that it restores the result, copies throwable and tag, and reports this
 * loader as sender. search passes through unchanged because it carries no value.
 */
package com.valdetec.resource;

import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;
import com.valdetec.concurrency.RestorableConverter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueConvertingAsyncResourceLoader<TKey, TValue, TOldValue> implements AsyncResourceLoaderAdapter<TKey, TValue> {

    private static final Logger logger = LoggerFactory.getLogger(ValueConvertingAsyncResourceLoader.class);

    private final AsyncResourceLoaderAdapter<TKey, TOldValue> internal;
    private final RestorableConverter<TValue, TOldValue> converter;

    public ValueConvertingAsyncResourceLoader(AsyncResourceLoaderAdapter<TKey, TOldValue> internal, RestorableConverter<TValue, TOldValue> converter) {
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public TValue query(TKey key) throws Exception {
        TOldValue oldVal = internal.query(key);

        // A null result stays null without calling restore; an exception from restore propagates
        // to the caller.
        return oldVal != null ? converter.restore(oldVal) : null;
    }

    @Override
    public boolean search(TKey key) throws Exception {
        return internal.search(key);
    }

    @Override
    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TValue> returnVals = new ArrayList<TValue>();
       for(TKey key : keys){
           returnVals.add(query(key));
       }

        return returnVals;
    }

    @Override
    public void search(TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback) {
        // This callback is not wrapped, so the sender and arguments the caller sees are exactly
        // those the inner loader supplies.
        internal.search(key, (Callback)callback);
    }

    @Override
    public void search(TKey key, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback, Object tag) {
        // The tag is dropped; the call goes to the two-argument form.
        search(key, callback);
    }

    @Override
    public void query(TKey key, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback, Object tag) {
        // The tag is dropped here as well.
        query(key, callback);
    }

    @Override
    public void query(TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback) {
        Callback<AsyncResourceLoaderAdapter<TKey, TOldValue>, EventArgs<TOldValue>> newCallback = new Callback<AsyncResourceLoaderAdapter<TKey, TOldValue>, EventArgs<TOldValue>>() {
            @Override
            public void onComplete(AsyncResourceLoaderAdapter<TKey, TOldValue> sender, EventArgs<TOldValue> value) {
                // If the inner loader completes with null arguments, the caller also receives null
                // arguments.
                EventArgs<TValue> newArgs = null;
                if (value != null) {
                    newArgs = new EventArgs<TValue>();
                    if (value.result != null) {
                        try {
                            // A restore failure is not thrown but reported, with a null result and
                            // the restore exception replacing any inner throwable.
                            newArgs.result = converter.restore(value.result);
                            // An inner throwable is kept next to a successfully restored result,
                            // so a caller may see both set.
                            newArgs.throwable = value.throwable;
                        } catch (Exception e) {
                            logger.error("Error:", e);
                            newArgs.result = null;
                            newArgs.throwable = e;
                        }
                    } else {
                        newArgs.result = null;
                        newArgs.throwable = value.throwable;
                    }
                    // The tag is copied whenever the inner arguments are non-null, whether or not
                    // restore succeeded.
                    newArgs.tag = value.tag;
                }

                callback.onComplete(ValueConvertingAsyncResourceLoader.this, newArgs);
            }
        };

        internal.query(key, newCallback);
    }
}
