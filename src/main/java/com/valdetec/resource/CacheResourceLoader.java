/*
 * Puts two caches in front of a ResourceLoader: queryCache holds loaded values and searchCache
 * holds the boolean answers of search. Each call answers from its cache when it can and calls the
 * wrapped loader only on a miss, storing what comes back. clear and delete act on both caches so
 * they stay in step.
 */
package com.valdetec.resource;

import com.valdetec.cache.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheResourceLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {
    /**
     * When true, a search whose source call throws is cached as false; the three-argument
     * constructor sets it to true.
     */
    private final boolean rememberNull;

    private final ResourceLoader<TKey, TValue> resourceLoader;
    private final Cache<TKey, TValue> queryCache;
    private final Cache<TKey, Boolean> searchCache;

    public CacheResourceLoader(ResourceLoader<TKey, TValue> resourceLoader, Cache<TKey, Boolean> searchCache, Cache<TKey, TValue> queryCache) {
        rememberNull = true;

        if (searchCache == null || queryCache == null || resourceLoader == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        this.resourceLoader = resourceLoader;
        this.queryCache = queryCache;
        this.searchCache = searchCache;
    }

    public CacheResourceLoader(ResourceLoader<TKey, TValue> resourceLoader, Cache<TKey, Boolean> searchCache, Cache<TKey, TValue> queryCache, boolean rememberNull) {
        this.rememberNull = rememberNull;

        if (searchCache == null || queryCache == null || resourceLoader == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        this.resourceLoader = resourceLoader;
        this.queryCache = queryCache;
        this.searchCache = searchCache;
    }

    public boolean search(TKey key) throws Exception {
        // searchCache is asked first, so its entry decides the answer even when queryCache also
        // holds the key.
        if(searchCache.exists(key)){
            return searchCache.get(key);
        } else if (queryCache.exists(key)){
            searchCache.put(key, true);
            return true;
        }else {
            boolean response;
            try{
                response = resourceLoader.search(key);
            }catch(Exception e){
                if(rememberNull){
                    searchCache.put(key, false);
                }
                // The exception still reaches this caller; only later searches see the cached
                // false.
                throw e;
            }
            searchCache.put(key, response);
            return response;
        }
    }

    public TValue query(TKey key) throws Exception {
        TValue cacheVal = queryCache.get(key);
        TValue returnVal;
        // Null results are not cached, so a key the source cannot supply goes to the source on
        // every call.
        if(cacheVal == null){
            returnVal = resourceLoader.query(key);
            if(returnVal != null){
                queryCache.put(key, returnVal);
            }
        } else {
            returnVal = cacheVal;
        }

        return returnVal;
    }

    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TKey> toQuery = new ArrayList<TKey>();
        Map<TKey, TValue> mappedVals = new HashMap<TKey, TValue>();
        // Example: keys [a, b, c] with only b cached sends [a, c] to the source in one batch; a
        // reply [A, null] yields [A, cached b, null] and caches only A.
        for(TKey key : keys){
            TValue cacheVal = queryCache.get(key);
            if(cacheVal == null){
                toQuery.add(key);
            } else {
                mappedVals.put(key, cacheVal);
            }
        }
        List<TValue> remoteResponse = resourceLoader.queryAll(toQuery);
        // Replies are paired with keys by position, so a reply of another length is rejected.
        if(remoteResponse.size() != toQuery.size()){
            throw new Exception("Incorrect response length");
        }
        for(int i = 0; i < toQuery.size(); ++i){
            mappedVals.put(toQuery.get(i), remoteResponse.get(i));
            if(remoteResponse.get(i) != null){
                queryCache.put(toQuery.get(i), remoteResponse.get(i));
            }
        }
        List<TValue> returnVals = new ArrayList<TValue>();
        for(TKey key : keys){
            returnVals.add(mappedVals.get(key));
        }

        return returnVals;
    }

    public void clear() {
        queryCache.clear();
        searchCache.clear();
    }

    public void delete(TKey key) {
        queryCache.delete(key);
        searchCache.delete(key);
    }

}
