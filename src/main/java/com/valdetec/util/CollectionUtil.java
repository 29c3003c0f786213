package com.valdetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(byte[] a) {
        return a == null || a.length == 0;
    }

    public static boolean exists(Collection<?> c) {
        return !isNullOrEmpty(c);
    }

    /**
     * Adds the item, creating an ArrayList when the list is null; returns the list.
     */
    public static <T> List<T> add(List<T> list, T item) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    public static <T> Collection<T> add(Collection<T> c, T item) {
        if (c == null) {
            c = new ArrayList<T>();
        }
        c.add(item);
        return c;
    }

    /**
     * Either may be null; adds b into a when both have items.
     */
    public static <T> List<T> addAllEfficient(List<T> a, List<T> b) {
        if (a == null) {
            return b;
        }
        if (isNullOrEmpty(b)) {
            return a;
        }
        a.addAll(b);
        return a;
    }

    public static <T> T first(List<T> list) {
        return isNullOrEmpty(list) ? null : list.get(0);
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return map == null ? null : map.get(key);
    }

    /**
     * Null for a null array or an index out of range.
     */
    public static <T> T get(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? null : array[index];
    }

}
