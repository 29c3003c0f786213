package com.valdetec.util;

/**
 * Prefixes each key with a scope prefix.
 */
public class ScopedKeyValueStore<K, V> extends KeyValueStoreAdapter<K, String, V> {
    String prefix;

    public ScopedKeyValueStore(String prefix, KeyValueStore<String, V> store) {
        super(store);
        this.prefix = prefix;
    }

    public ScopedKeyValueStore(KeyValueStore<String, V> store) {
        this(null, store);
    }

    /**
     * With no prefix only the key's string form is used; a null key becomes "null", with or
     * without a prefix.
     */
    @Override
    protected String getKey(K key) {
        // from here it will be dispatch to the back-end store.
        return prefix == null ? String.valueOf(key) : prefix + key;
    }

}
