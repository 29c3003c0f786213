/*
 * Loads resources through a subclass-supplied memory and disk cache, then a cloud source, then a
 * fallback default. A second memory cache, cloudRequestCache, records keys whose cloud fetch has
 * started so they are not fetched again while the entry lasts. A failed fetch removes the mark so
 * the key can be retried. Save adjusts the resource, turns it into bytes, and writes it locally
 * and then to the cloud. Delete expires the cache entry and then deletes from the cloud. Each
 * asynchronous variant runs its blocking counterpart on the supplied thread pool and reports
 * through the callback.
 */
package com.valdetec.resources;

import android.content.Context;

import com.valdetec.cache.ConcurrentSoftMemoryCache;
import com.valdetec.cache.ConcurrentSoftMemoryDiskCache;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseResourceLoader<TKey,TResource> implements IResourceLoader<TKey, TResource> {

    private final static Logger logger = LoggerFactory.getLogger(BaseResourceLoader.class);

    private static final int CAPACITY = 50;
    /**
     * 12 * 60 gives 720 minutes, passed as the request cache's second constructor argument.
     */
    private static final int CLOUD_REQUEST_EXPIRE_IN_MIN = 12 * 60;			// 12 hours

    private static final int CLOUD_REQUEST_CONCURRENT_THREADS = 1;

    protected ConcurrentSoftMemoryDiskCache<TKey, TResource> resourceCache;

    /**
     * Each key maps to itself. The cache serves only as a set of keys whose cloud request has
     * already been started.
     */
    private ConcurrentSoftMemoryCache<TKey, TKey> cloudRequestCache = null;

    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * The context is required because getResourceCache needs it while the object is still being
     * constructed.
     */
    public BaseResourceLoader(Context context, ThreadPoolExecutor threadPoolExecutor) throws Exception {

        if (context == null || threadPoolExecutor == null) {
            throw new Exception("Failed to initialize the resource loader. context or thread pool executor is null");
        }

        this.threadPoolExecutor = threadPoolExecutor;

        initCache(context);
    }

    /**
     * getResourceCache is called from the constructor, so a subclass's own field initializers have
     * not run yet when it executes.
     */
    private void initCache(Context context) throws Exception {

        if (cloudRequestCache == null) {
            cloudRequestCache = new ConcurrentSoftMemoryCache<TKey, TKey>(CAPACITY, CLOUD_REQUEST_EXPIRE_IN_MIN, CLOUD_REQUEST_CONCURRENT_THREADS);
        }

        if (resourceCache == null) {
            resourceCache = getResourceCache(context);
        }
    }

    public void load(final Context context, final TKey key, final IResourceCallback<TKey, TResource> callback, final boolean defaultResource) {

        // Unlike the blocking form, a callback is required here. On invalid parameters only an
        // error is logged and the callback is never called.
        if (context == null || key == null || callback == null) {

            logger.error("==X Failed to load resource: Invalid params");

        } else {

            threadPoolExecutor.submit(new Runnable() {

                @Override
                public void run() {

                    TResource resource = resourceCache.get(key);

                    if (resource != null) {
                        callback.onLoaded(key, resource);

                    } else {

                        // On a cache miss the callback can fire twice: first with the default,
                        // regardless of defaultResource, then with the cloud resource if one
                        // arrives.
                        resource = getDefaultResource(context, key);

                        callback.onLoaded(key, resource);

                        // This returns null when the key's cloud request is already recorded, so a
                        // repeated miss for the same key delivers only the default.
                        resource = loadCloudResource(context, key);

                        if (resource != null) {
                            callback.onLoaded(key, resource);
                        }
                    }
                }
            });
        }
    }

    /**
     * The order is cache, then cloud, then default. The defaultResource argument is not read, so a
     * default is returned whenever the cache and the cloud both give null.
     */
    public TResource load(Context context, TKey key, boolean defaultResource) {

        TResource resource = null;

        if (context == null || key == null) {
            logger.error("==X Failed to load resource: Invalid params");
        } else {

            resource = resourceCache.get(key);

            if (resource == null) {

                resource = loadCloudResource(context, key);

                if (resource == null) {

                    resource = getDefaultResource(context, key);
                }
            }
        }

        return resource;
    }

    private TResource loadCloudResource(Context context, TKey key) {

        TResource resource = null;

        if (!cloudRequestCache.containsKey(key)) {

            // The key is marked before the fetch, so later calls for it skip the cloud while the
            // fetch runs or after it succeeds.
            cloudRequestCache.put(key, key);

            try {
                resource = getCloudResource(context, key);

            } catch (Exception e) {

                // Only a thrown exception clears the mark. A fetch that returns null without
                // throwing keeps the key marked until the entry expires.
                cloudRequestCache.remove(key);

                logger.error("==X Failed to download resource for key: " + key);
            }
        }

        return resource;
    }

    public boolean isCached(TKey key) {
        return key != null && resourceCache.containsKey(key);
    }

    public void save(final Context context, final TKey key, final TResource resource, final IResourceCallback<TKey, TResource> callback) {

        threadPoolExecutor.submit(new Runnable() {
            public void run() {
                boolean result = save(context, key, resource);

                if (callback != null) {
                    callback.onSaved(key, result);
                }
            }
        });
    }

    /**
     * The result reflects only the cloud save; the return value of saveLocalResource is ignored.
     */
    public boolean save(Context context, TKey key, TResource resource) {

        boolean result = false;

        if (context == null || key == null || resource == null) {
            logger.error("Failed to save resource. Invalid params");
        } else {

            // A null adjusted resource or a null byte array returns false without writing
            // anywhere.
            TResource saveResource = getAdjustedResource(context, resource);

            if (saveResource != null) {

                byte[] resourceByteArray = resourceToByteArray(context, saveResource);

                if (resourceByteArray != null) {

                    saveLocalResource(context, key, saveResource, resourceByteArray);
                    result = saveCloudResource(context, key, saveResource, resourceByteArray);
                }
            }
        }

        return result;
    }

    public void delete(final Context context, final TKey key, final IResourceCallback<TKey, TResource> callback) {

        threadPoolExecutor.submit(new Runnable() {
            public void run() {
                boolean result = delete(context, key);

                if (callback != null) {
                    callback.onDeleted(key, result);
                }
            }
        });
    }

    public boolean delete(Context context, TKey key) {

        boolean result = false;

        if (context == null || key == null) {
            logger.error("Failed to delete resource. Invalid params");
        } else {

            // The local entry is dropped first, so the cache no longer serves the key even if the
            // cloud delete returns false.
            expire(key);

            result = deleteCloudResource(context, key);
        }

        return result;
    }

    public void replaceKey(Context context, TKey oldKey, TKey newKey) {

        if (context == null || oldKey == null || newKey == null) {

            logger.error("==X Failed to replace resource key. Invalid params");

        } else {

            // Only the cached entry moves to the new key; no cloud method is called, and a missing
            // old key leaves everything unchanged.
            if (resourceCache.containsKey(oldKey)) {

                TResource resource = resourceCache.remove(oldKey);

                resourceCache.put(newKey, resource);
            }
        }
    }

    public void expire(TKey key) {

        if (key == null) {
            logger.error("==X Failed to expire resource. Invalid params");
        } else if(resourceCache.containsKey(key)) {
            resourceCache.remove(key);
        }
    }

    /**
     * Called once, during construction, to supply the memory and disk cache.
     */
    protected abstract ConcurrentSoftMemoryDiskCache<TKey, TResource> getResourceCache(Context context) throws Exception;

    protected abstract TResource getDefaultResource(Context context, TKey key);

    /**
     * A thrown exception lets the key be requested from the cloud again on a later load.
     */
    protected abstract TResource getCloudResource(Context context, TKey key) throws Exception;

    /**
     * Returns the form of the resource to be stored; returning null cancels the save.
     */
    protected abstract TResource getAdjustedResource(Context context, TResource resource);

    protected abstract byte[] resourceToByteArray(Context context, TResource resource);

    protected abstract boolean saveLocalResource(Context context, TKey key, TResource resource, byte[] resourceByteArray);

    /**
     * Its result becomes the result of save.
     */
    protected abstract boolean saveCloudResource(Context context, TKey key, TResource resource, byte[] resourceByteArray);

    protected abstract boolean deleteCloudResource(Context context, TKey key);
}
