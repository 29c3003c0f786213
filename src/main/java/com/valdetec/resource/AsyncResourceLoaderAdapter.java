/*
 * Declares a resource loader that can also search for or fetch values by key asynchronously,
 * reporting the result to a callback instead of returning it. Each operation has an overload that
 * also takes a timeoutState object.
 */
package com.valdetec.resource;

import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;

public interface AsyncResourceLoaderAdapter<TKey, TValue> extends ResourceLoader<TKey, TValue> {
    /**
     * The callback gets the adapter as sender and an EventArgs holding whether the key was found.
     */
    void search(TKey key,
                Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback);

    void search(TKey key,
                Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback, Object timeoutState);

    /**
     * The callback gets the adapter as sender and an EventArgs holding the loaded value.
     */
    void query(TKey key,
               Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback);


    void query(TKey key,
               Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback,
               Object timeoutState);
}
