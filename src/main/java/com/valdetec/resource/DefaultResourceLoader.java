/*
 * Base ResourceLoader that derives search and queryAll from a subclass's query: search is true
 * when query returns non-null, and queryAll calls query once per key, keeping order and nulls.
 */
package com.valdetec.resource;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultResourceLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {
    public boolean search(TKey key) throws Exception {
        return query(key) != null;
    }

    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TValue> returnVals = new ArrayList<TValue>();
        for(TKey key : keys){
            returnVals.add(query(key));
        }
        return returnVals;

    }
}
