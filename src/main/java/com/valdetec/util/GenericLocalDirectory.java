package com.valdetec.util;

import com.valdetec.lifecycle.DestroyableBase;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory directory. Each key's collection comes from the factory, and get returns that live
 * collection. Destroying the directory clears it.
 */
public class GenericLocalDirectory<K, V> extends DestroyableBase implements Directory<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericLocalDirectory.class);

    private final ConcurrentMap<K, Collection<V>> map = new ConcurrentHashMap<K, Collection<V>>();
    private final Factory<Collection<V>> collectionFactory;

    public GenericLocalDirectory(Factory<Collection<V>> collectionFactory) {
        this.collectionFactory = collectionFactory;
    }

    @Override
    public Collection<V> get(K key) {
        return map.get(key);
    }

    @Override
    public void add(K key, V value) {
        Collection<V> values = map.get(key);
        if (values == null) {
            try {
                values = collectionFactory.create();
            } catch (Exception e) {
                LOGGER.error("Could not create the collection for " + key, e);
                return;
            }
            Collection<V> existing = map.putIfAbsent(key, values);
            if (existing != null) {
                values = existing;
            }
        }
        values.add(value);
    }

    @Override
    public boolean remove(K key, V value) {
        Collection<V> values = map.get(key);
        return values != null && values.remove(value);
    }

    /**
     * A live view; iterating it while keys are added is safe.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }

    @Override
    protected void onDestroy() {
        clear();
    }

}
