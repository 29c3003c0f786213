/*
 * Loads resources from an Android content provider and keeps them in a concurrent memory cache
 * built from the constants below. The blocking load checks the cache, then builds a URI from
 * getContentUrl() followed by the key, opens it through the context's ContentResolver and passes
 * the file descriptor to the subclass's fileDescriptorToResource. The asynchronous load runs the
 * blocking one on the supplied thread pool and reports through the callback. Save, delete and
 * replaceKey throw UnsupportedOperationException; only load, isCached and expire do work.
 */
package com.valdetec.resources;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valdetec.cache.ConcurrentSoftMemoryCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseContentProviderResourceLoader<TKey,TResource> implements IResourceLoader<TKey, TResource> {

    public static final Logger logger = LoggerFactory.getLogger(BaseContentProviderResourceLoader.class);

    private static final int CAPACITY = 50;
    /**
     * 24 * 60 gives 1440 minutes, passed as the cache's second constructor argument.
     */
    private static final int EXPIRE_IN_MIN = 24 * 60;			// 24 hours

    private static final int CONCURRENT_THREADS = 2;

    protected ConcurrentSoftMemoryCache<TKey, TResource> resourceCache;

    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * The executor is checked here because the asynchronous load submits to it without checking.
     * The cache is created before the constructor returns, so later calls always find
     * resourceCache set.
     */
    public BaseContentProviderResourceLoader(ThreadPoolExecutor threadPoolExecutor) throws Exception {

        if (threadPoolExecutor == null) {
            throw new Exception("==X Failed to initialize the resource loader. thread pool executor is null");
        }

        this.threadPoolExecutor = threadPoolExecutor;

        initCache();
    }

    private void initCache() throws Exception {
        if (resourceCache == null) {
            resourceCache = new ConcurrentSoftMemoryCache<TKey, TResource>(CAPACITY, EXPIRE_IN_MIN, CONCURRENT_THREADS);
        }
    }

    @Override
    public boolean delete(Context context, TKey key) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    @Override
    public void delete(Context context, TKey key, IResourceCallback<TKey, TResource> callback) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    public void replaceKey(Context context, TKey oldKey, TKey newKey) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    public boolean save(Context context, TKey key, TResource resource) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    @Override
    public void save(Context context, TKey key, TResource resource, IResourceCallback<TKey, TResource> callback) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    public void load(final Context context, final TKey key, final IResourceCallback<TKey, TResource> callback, final boolean defaultResource) {

        // The callback runs on a pool thread, not the caller's thread, and gets whatever the
        // blocking load returned, which may be null.
        threadPoolExecutor.submit(new Runnable() {
            public void run() {

                TResource resource = load(context, key, defaultResource);

                if (callback != null) {
                    callback.onLoaded(key, resource);
                }
            }
        });
    }

    public TResource load(Context context, TKey key, boolean defaultResource) {

        TResource resource = null;

        // A null context or key skips the cache and returns null without calling
        // getDefaultResource, even when defaultResource is true.
        if (context == null || key == null) {
            logger.error("==X Failed to load resource: Invalid params!");
        } else {

            resource = resourceCache.get(key);

            if (resource == null) {

                // The key is appended through its string form: if getContentUrl() returns "base/"
                // and the key is 42, the URI is parsed from "base/42".
                Uri uri = Uri.parse(getContentUrl() + key);

                ParcelFileDescriptor parcelFileDesc = null;

                try {
                    parcelFileDesc =  context.getContentResolver().openFileDescriptor(uri, null);

                    if (parcelFileDesc != null) {

                        // The descriptor is closed in the finally block as soon as this returns,
                        // so fileDescriptorToResource must finish reading before it returns.
                        resource = fileDescriptorToResource(parcelFileDesc.getFileDescriptor());
                    }

                } catch (Exception e) {
                    logger.error("==X Failed to load the resource from content provider", e);

                    // a failed load is not cached
                    if (defaultResource) {
                        resource = getDefaultResource(context, key);
                    }

                    // Returning here skips the cache put below, while the finally block still
                    // closes the descriptor.
                    return resource;

                } finally {

                    if (parcelFileDesc != null) {

                        try {
                            parcelFileDesc.close();

                        } catch (IOException e) {
                            logger.error("==X Failed to close the resource parcelable file descriptor", e);
                        }
                    }
                }

                // A default resource is returned without being cached, so the provider is asked
                // again on the next load. Otherwise the loaded value is stored under the key.
                if (resource == null && defaultResource) {

                    resource = getDefaultResource(context, key);

                } else {

                    resourceCache.put(key, resource);
                }
            }
        }

        return resource;
    }

    /**
     * A null key reports false instead of reaching the cache.
     */
    public boolean isCached(TKey key) {
        return key != null && resourceCache.containsKey(key);
    }

    public void expire(TKey key) {

        if (key == null) {
            logger.error("==X Failed to expire resource. Invalid params");
        } else {
            resourceCache.remove(key);
        }
    }

    /**
     * Called when loading fails or gives null and the caller asked for a default.
     */
    protected abstract TResource getDefaultResource(Context context, TKey key);

    /**
     * Converts the opened content into a resource while the descriptor is still open.
     */
    protected abstract TResource fileDescriptorToResource(FileDescriptor fileDescriptor);

    /**
     * Prefix to which the key is appended to form the content URI.
     */
    protected abstract String getContentUrl();
}
