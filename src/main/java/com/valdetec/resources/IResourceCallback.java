/*
 * Receives the results of asynchronous loader operations, with one method each for load, save and
 * delete.
 */
package com.valdetec.resources;

public interface IResourceCallback<TKey, TResource> {

	public void onLoaded(TKey key, TResource resource);
	public void onSaved(TKey key, boolean result);
	public void onDeleted(TKey key, boolean result);
}
