/*
 * Contract for a keyed resource store with load, save, delete, key replacement and cache expiry.
 * Each of load, save and delete comes in two forms: a blocking call that returns its result, and a
 * call that takes an IResourceCallback and reports the same result through it.
 */
package com.valdetec.resources;

import android.content.Context;

public interface IResourceLoader<TKey, TResource> {

	/**
	 * When defaultResource is true, a fallback may be delivered in place of a missing resource.
	 */
	public void load(Context context, TKey key, IResourceCallback<TKey, TResource> callback, boolean defaultResource);
	public TResource load(Context context, TKey key, boolean defaultResource);
	
	public boolean isCached(TKey key);
	
	public void save(Context context, TKey key, TResource resource, IResourceCallback<TKey, TResource> callback);
	public boolean save(Context context, TKey key, TResource resource);
	
	public void delete(Context context, TKey key, IResourceCallback<TKey, TResource> callback);
	public boolean delete(Context context, TKey key);
	
	public void replaceKey(Context context, TKey originalKey, TKey newKey);
	/**
	 * Drops only the cached copy of the key.
	 */
	public void expire(TKey key);
}
