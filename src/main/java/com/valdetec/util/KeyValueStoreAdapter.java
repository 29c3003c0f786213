package com.valdetec.util;

/**
 * Maps each key to the key of a backing store and delegates to it.
 */
public abstract class KeyValueStoreAdapter<TKey, TBackKey, TValue> implements KeyValueStore<TKey, TValue> {

    protected final KeyValueStore<TBackKey, TValue> store;

    public KeyValueStoreAdapter(KeyValueStore<TBackKey, TValue> store) {
        this.store = store;
    }

    /**
     * The key's string form; a null key throws.
     */
    @SuppressWarnings("unchecked")
    protected TBackKey getKey(TKey key) {
        return (TBackKey) key.toString();
    }

    @Override
    public void put(TKey key, TValue value) {
        store.put(getKey(key), value);
    }

    @Override
    public TValue get(TKey key) {
        return store.get(getKey(key));
    }

    @Override
    public void remove(TKey key) {
        store.remove(getKey(key));
    }

    /**
     * Clears the whole backing store, not only this adapter's keys.
     */
    @Override
    public void clear() {
        store.clear();
    }

}
