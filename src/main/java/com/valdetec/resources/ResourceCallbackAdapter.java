/*
 * Implements every callback method as a no-op, so a caller can subclass it and override only the
 * events it needs.
 */
package com.valdetec.resources;

public class ResourceCallbackAdapter<TKey, TResource> implements IResourceCallback<TKey, TResource> {

	@Override
	public void onLoaded(TKey key, TResource resource) {
		
	}

	@Override
	public void onSaved(TKey key, boolean result) {
		
	}

	@Override
	public void onDeleted(TKey key, boolean result) {
		
	}
}
