/*
 * Keeps entries in a plain HashMap that subclasses can reach as cache.
 */
package com.valdetec.cache;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<TKey, TValue> implements Cache<TKey, TValue> {

	protected Map<TKey, TValue> cache = new HashMap<TKey, TValue>();

	@Override
	public void put(TKey key, TValue value) {
		cache.put(key, value);
	}

	@Override
	public TValue get(TKey key) {
		return cache.get(key);
	}

	@Override
	public boolean exists(TKey key) {
		return cache.containsKey(key);
	}

	@Override
	public void delete(TKey key) {
		cache.remove(key);
	}

	@Override
	public void clear() {
		// Swaps in a new map instead of emptying the old one, so a reference held to the previous
		// map still sees its entries.
		this.cache = new HashMap<TKey, TValue>();
	}

}
