package com.valdetec.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * MemoryCache with softly held values. A collected value reads as absent.
 */
public class SoftMemoryCache<TKey, TValue> implements Cache<TKey, TValue> {

	private final Map<TKey, SoftReference<TValue>> cache = new HashMap<TKey, SoftReference<TValue>>();

	@Override
	public synchronized void put(TKey key, TValue value) {
		cache.put(key, new SoftReference<TValue>(value));
	}

	@Override
	public synchronized TValue get(TKey key) {
		SoftReference<TValue> reference = cache.get(key);
		return reference == null ? null : reference.get();
	}

	@Override
	public boolean exists(TKey key) {
		return get(key) != null;
	}

	@Override
	public synchronized void delete(TKey key) {
		cache.remove(key);
	}

	@Override
	public synchronized void clear() {
		cache.clear();
	}

}
