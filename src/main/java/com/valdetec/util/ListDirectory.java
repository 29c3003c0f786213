package com.valdetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A directory keeping each key's values in a synchronized list, in the order added.
 */
public class ListDirectory<K, V> extends GenericLocalDirectory<K, V> {

    public ListDirectory() {
        super(new Factory<Collection<V>>() {
            @Override
            public Collection<V> create() {
                return Collections.synchronizedList(new ArrayList<V>());
            }
        });
    }

}
