package com.valdetec.sync.compare;

import com.valdetec.util.Comparator;

/**
 * Base of custom factory of message comparators
 *
 */
public interface MessageComparatorLocator {
    /**
     * Locates comparator by its key
     */
    Comparator locate(String key);
}
