/*
 * Puts a cache in front of the inherited async resource loader: synchronous and callback-based
 * search and query first consult a presence cache and a value cache, and only on a miss fall
 * through to the superclass, whose resourceLoader is replaced by a wrapper that records each
 * result into those caches. One constructor wraps a single loader and its two caches; the other
 * merges several CacheLoaderPair entries, each of which owns its own caches and write-through
 * loader, behind read-only composite caches. Clearing and deleting run between the inherited
 * pause() and resume() calls.
 */
package com.valdetec.resource;

import com.valdetec.cache.Cache;
import com.valdetec.cache.SynchronizedCache;
import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;
import com.valdetec.concurrency.WrappedEventArgs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

public class CacheAsyncResourceLoaderAdapter<TKey, TValue> extends DefaultAsyncResourceLoader<TKey, TValue> {

    /**
     * Guards cache reads in search and query and cache writes made by the single-loader wrapper.
     */
    private final Object lock = new Object();

    /**
     * Records whether a key was found; a stored false is not trusted and leads to another load.
     */
    private Cache<TKey, Boolean> searchCache;
    private Cache<TKey, TValue> queryCache;

    /**
     * Bundles one loader with its own presence and value caches, wrapping all three so that
     * loading a key fills both caches.
     */
    public static class CacheLoaderPair<TKey, TValue> {
        private ResourceLoader<TKey, TValue> resourceLoader;
        private Cache<TKey, Boolean> searchCache;
        private Cache<TKey, TValue> queryCache;

        public CacheLoaderPair(ResourceLoader<TKey, TValue> resourceLoader,
                               Cache<TKey, Boolean> searchCacheIn,
                               Cache<TKey, TValue> queryCacheIn) {
            // A missing or false presence entry falls back to the value cache, so a key whose
            // value was queried also counts as found.
            searchCache = new SynchronizedCache<TKey, Boolean>(searchCacheIn) {
                @Override
                public synchronized Boolean get(TKey key) {
                    Boolean returnVal = super.get(key);
                    if (returnVal == null || returnVal == Boolean.FALSE) {
                        returnVal = CacheLoaderPair.this.queryCache.exists(key);
                    }
                    return returnVal;
                }

                @Override
                public synchronized boolean exists(TKey key) {
                    return super.exists(key) || CacheLoaderPair.this.queryCache.exists(key);
                }
            };
            queryCache = new SynchronizedCache<TKey, TValue>(queryCacheIn);
            // Inside this wrapper, resourceLoader is the constructor argument and searchCache and
            // queryCache are the pair's wrapped fields, so each load writes through to the pair's
            // caches.
            this.resourceLoader = new ResourceLoader<TKey, TValue>() {
                @Override
                public boolean search(TKey key) throws Exception {
                    boolean returnVal = resourceLoader.search(key);
                    searchCache.put(key, returnVal);
                    return returnVal;
                }

                @Override
                public TValue query(TKey key) throws Exception {
                    TValue returnVal = resourceLoader.query(key);
                    queryCache.put(key, returnVal);
                    // Even a null result is put into the value cache, and presence is recorded as
                    // false for it.
                    searchCache.put(key, returnVal != null);
                    return returnVal;
                }


                @Override
                public List<TValue> queryAll(List<TKey> keys) throws Exception {
                    List<TValue> returnVals = new ArrayList<TValue>();
                    for (TKey key : keys) {
                        returnVals.add(query(key));
                    }
                    return returnVals;
                }
            };
        }
    }

    /**
     * Here the loader, searchCache and queryCache parameters shadow the fields, so the wrapper
     * writes into the caches passed in while loading through the given loader.
     */
    public CacheAsyncResourceLoaderAdapter(ResourceLoader<TKey, TValue> resourceLoader,
                                           Cache<TKey, Boolean> searchCache,
                                           Cache<TKey, TValue> queryCache,
                                           Executor executors,
                                           boolean useQueryForSearch, int nestedCallbackDepth) {
        super(executors, useQueryForSearch, nestedCallbackDepth);
        this.resourceLoader = new ResourceLoader<TKey, TValue>() {
            @Override
            public boolean search(TKey key) throws Exception {
                boolean val = resourceLoader.search(key);
                synchronized (lock) {
                    searchCache.put(key, val);
                }
                return val;
            }

            @Override
            public TValue query(TKey key) throws Exception {
                TValue val = resourceLoader.query(key);
                // Only non-null values reach the value cache; a null result only marks the key as
                // not found, so a later query loads it again.
                if (val != null) {
                    synchronized (lock) {
                        searchCache.put(key, true);
                        queryCache.put(key, val);
                    }
                }
                else {
                    synchronized (lock) {
                        searchCache.put(key, false);
                    }
                }
                return val;
            }

            @Override
            public List<TValue> queryAll(List<TKey> keys) throws Exception {
                List<TValue> returnVals = new ArrayList<TValue>();
                for (TKey key : keys) {
                    returnVals.add(query(key));
                }
                return returnVals;
            }
        };
        this.queryCache = queryCache;
        this.searchCache = searchCache;
    }

    public CacheAsyncResourceLoaderAdapter(final Collection<CacheLoaderPair<TKey, TValue>> cachePairsOrig,
                                           Executor executors,
                                           boolean useQueryForSearch, int nestedCallbackDepth) {

        super(executors, useQueryForSearch, nestedCallbackDepth);
        // The pairs are copied so that later changes to the caller's collection do not alter the
        // composite caches.
        final List<CacheLoaderPair<TKey, TValue>> cachePairs = new ArrayList<CacheLoaderPair<TKey, TValue>>(cachePairsOrig);
        // Read-only presence view over all pairs: null answers are skipped, the last non-null one
        // is kept, and the first TRUE ends the scan; for answers false, null, true the result is
        // true, and for false, null it is false.
        searchCache = new Cache<TKey, Boolean>() {
            @Override
            public Boolean get(TKey key) {
                Boolean returnVal = null;
                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    Boolean tempVal = pair.searchCache.get(key);
                    if (tempVal == null) continue;
                    returnVal = tempVal;
                    if (tempVal == Boolean.TRUE) break;
                }

                return returnVal;
            }

            @Override
            public void put(TKey key, Boolean value) {
                // We cannot "put" into this.
            }

            @Override
            public boolean exists(TKey key) {

                return get(key) != null;
            }

            @Override
            public void delete(TKey key) {
                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    pair.searchCache.delete(key);
                }
            }

            @Override
            public void clear() {

                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    pair.searchCache.clear();
                }
            }
        };
        // Read-only value view that returns the first non-null value in pair order, or null if no
        // pair has one.
        queryCache = new Cache<TKey, TValue>() {
            @Override
            public TValue get(TKey key) {
                TValue returnVal = null;

                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    TValue tempVal = pair.queryCache.get(key);
                    if (tempVal == null) continue;
                    returnVal = tempVal;
                    break;
                }

                return returnVal;
            }

            @Override
            public void put(TKey key, TValue value) {
                // We cannot "put" into this.
            }

            @Override
            public boolean exists(TKey key) {
                return get(key) != null;
            }

            @Override
            public void delete(TKey key) {
                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    pair.queryCache.delete(key);
                }
            }

            @Override
            public void clear() {

                for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
                    pair.queryCache.clear();
                }
            }

        };
        List<ResourceLoader<TKey, TValue>> loaders = new ArrayList<ResourceLoader<TKey, TValue>>();
        for (CacheLoaderPair<TKey, TValue> pair : cachePairs) {
            loaders.add(pair.resourceLoader);
        }
        // Combines the pairs' write-through loaders in pair order with SkipCondition.NULL, so each
        // pair's loader fills that pair's caches when it is called.
        resourceLoader = new ListResourceLoaderAdapter<TKey, TValue>(loaders,
                ListResourceLoaderAdapter.SkipCondition.NULL);
    }

    /**
     * A cached true is answered at once on the calling thread with WrappedEventArgs carrying the
     * key; a cached false or a miss goes to the superclass, whose result is passed on unchanged.
     */
    @Override
    public void search(TKey key,
                       final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback) {
        boolean result;
        synchronized (lock) {
            Boolean value = searchCache.get(key);
            result = value != null ? value : false;
        }

        if (result) {
            callback.onComplete(this, new WrappedEventArgs<Object, Boolean>(key, result, null));
        }
        else {
            super.search(key, new Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>() {
                @Override
                public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> tKeyTValueAsyncResourceLoaderAdapter,
                                       EventArgs<Boolean> booleanEventArgs) {
                    callback
                            .onComplete(
                                    tKeyTValueAsyncResourceLoaderAdapter, booleanEventArgs);
                }
            });
        }
    }

    /**
     * A cached non-null value is answered at once on the calling thread; otherwise the superclass
     * loads it, and the wrapped loader caches it on the way.
     */
    @Override
    public void query(TKey key,
                      final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback) {

        TValue val;
        synchronized (lock) {
            val = queryCache.get(key);

        }
        if (val != null) {
            callback.onComplete(this, new EventArgs<TValue>(val, null));
        }
        else {
            super.query(key, new Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>() {
                @Override
                public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> tKeyTValueAsyncResourceLoaderAdapter,
                                       EventArgs<TValue> tValueEventArgs) {
                    callback
                            .onComplete(
                                    tKeyTValueAsyncResourceLoaderAdapter, tValueEventArgs);
                }
            });
        }
    }

    @Override
    public boolean search(TKey key) throws Exception {
        boolean result;
        synchronized (lock) {
            Boolean value = searchCache.get(key);
            result = value != null ? value : false;
        }

        // A cached true skips the load; a cached false or a miss calls super.search.
        return result || super.search(key);
    }

    @Override
    public TValue query(TKey key) throws Exception {
        TValue val;
        synchronized (lock) {
            val = queryCache.get(key);
        }
        if (val != null) return val;

        // On a miss the superclass loads the value, which the wrapped loader then caches if it is
        // non-null.
        return super.query(key);
    }

    /**
     * Empties both caches between pause() and resume(); with merged pairs this clears every pair's
     * caches.
     */
    public void clear() {
        pause();
        searchCache.clear();
        queryCache.clear();
        resume();
    }

    /**
     * Removes the key from both caches, in every pair when merged, so the next search or query for
     * it loads again.
     */
    public void delete(TKey key) {
        pause();
        searchCache.delete(key);
        queryCache.delete(key);
        resume();
    }
}
