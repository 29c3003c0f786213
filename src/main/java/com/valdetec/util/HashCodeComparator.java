package com.valdetec.util;

/**
 * Orders objects by hash code; objects with equal hash codes compare as equal.
 */
public class HashCodeComparator implements java.util.Comparator<Object> {

    private static final HashCodeComparator INSTANCE = new HashCodeComparator();

    public static HashCodeComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object a, Object b) {
        return a.hashCode() < b.hashCode() ? -1 : (a.hashCode() == b.hashCode() ? 0 : 1);
    }

}
