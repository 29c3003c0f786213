/*
 * Static helpers for lists, arrays and maps. They convert a string list to an array, fetch the
 * first element, reject null or empty collections and arrays, and add to maps that are created on
 * demand. The put helpers return the map they wrote to, so a caller that passes null must keep the
 * returned map.
 */
package com.valdetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidCollectionUtil {

    /**
     * Helper.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[] {};

    public static String[] toStringArray(List<String> list) {
        // Passing the shared zero-length array makes toArray allocate a String[] of the right
        // size, so the constant itself is never filled.
        return list.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Return the first item in the Collection.
     *
     */
    public static <T> T getFirst(final List<T> list) {
        // Returns null both for a null or empty list and for a list whose first element is null.
        return !CollectionUtil.isNullOrEmpty(list) && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Generic assertion method.
     *
     * @param o any collection or array
     */
    public static void assertNotNullEmpty(Object o) {
        // A null argument is always rejected, whatever type the caller meant to pass.
        if (null == o) {
            throw new IllegalArgumentException("Not supported: null parameter!");
        }
        // A non-null argument that is neither a Collection nor an Object[] passes unchecked.
        // Examples are a Map or an int[].
        if (o instanceof Collection) {
            assertNotNullEmptyCollection((Collection) o);
        }
        if (o instanceof Object[]) {
            assertNotNullEmptyArray((Object[]) o);
        }
    }

    private static void assertNotNullEmptyCollection(final Collection<?> c) {
        if (c.isEmpty()) {
            throw new IllegalArgumentException("Not supported: empty collection ");
        }
    }

    private static void assertNotNullEmptyArray(final Object[] o) {
        if (o.length < 1) {
            throw new IllegalArgumentException("Not supported: empty array ");
        }
    }

    public static <TKey, TValue> Map<TKey, List<TValue>> putNestedList(Map<TKey, List<TValue>> map, TKey key, TValue value){
        if(map == null){
            map = new HashMap<TKey, List<TValue>>();
        }

        List<TValue> list = map.get(key);
        // An existing but empty list is replaced by a new list, so the old list instance is no
        // longer held by the map.
        if(CollectionUtil.isNullOrEmpty(list)){
            list = new ArrayList<TValue>();
            map.put(key, list);
        }

        // Duplicates are kept. For example, putNestedList(null, "k", 1) and then the same call
        // with 1 again on the returned map gives {k=[1, 1]}.
        list.add(value);
        return map;
    }

    /**
     * For example, put(null, "a", 1) returns a new HashMap {a=1}. An existing value under the key
     * is overwritten.
     */
    public static <TKey, TValue> Map<TKey, TValue> put(Map<TKey, TValue> map, TKey key, TValue value){
        if(map == null){
            map = new HashMap<TKey, TValue>();
        }

        map.put(key,value);
        return map;
    }

}
