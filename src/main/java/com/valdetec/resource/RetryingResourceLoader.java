/*
 * Calls the wrapped loader's query until it returns non-null, running the wait action after each
 * miss or exception. search is built on query, so it also retries and fetches the full value only
 * to test it for null. A negative tries count retries without limit.
 */
package com.valdetec.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingResourceLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {

    private static final Logger logger = LoggerFactory.getLogger(RetryingResourceLoader.class);

    private final int tries;
    private final ResourceLoader<TKey, TValue> wrapping;
    private final Runnable doWait;

    public RetryingResourceLoader(ResourceLoader<TKey, TValue> wrapping, Runnable doWait, int tries) {
        if (wrapping == null || doWait == null){
            throw new IllegalArgumentException("Params cannot be null");
        }

        this.tries = tries;
        this.wrapping = wrapping;
        this.doWait = doWait;
    }

    @Override
    public boolean search(TKey key) throws Exception {
        TValue val = query(key);

        return val != null;
    }

    @Override
    public TValue query(TKey key) throws Exception {

        // Exception does not override equals, so the set removes only repeated throws of the same
        // instance.
        Set<Exception> exceptions = new HashSet<Exception>();
        TValue val = null;
        // A negative tries value loops until a value arrives, and zero never calls the loader.
        // With tries 3 and results null, null, "x", the loader waits twice and returns "x"; with
        // tries 2 and two nulls, it waits twice, including after the last attempt, and returns
        // null.
        for(int i = 0; tries < 0 || i < tries; i++){
            try{
                val = wrapping.query(key);
            }catch (Exception e) {
                logger.info("loader threw exception", e);
                exceptions.add(e);
            }

            if (val != null) {
                return val;
            } else {
                doWait.run();
            }
        }

        // Throws only if some attempt threw and none produced a value; the thrown Exception
        // carries no cause, so the originals appear only in the log.
        if (exceptions.size() > 0) {
            for (Exception e : exceptions) {
                logger.error("ERROR", e);
            }
            throw new Exception("Exceptions thrown in retrying and no value found");
        }

        return null;
    }

    @Override
    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TValue> returnVals = new ArrayList<TValue>();
        for(TKey key : keys){
            returnVals.add(query(key));
        }

        return returnVals;
    }
}
