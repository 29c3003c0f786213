/*
 * Maps a comparator key to a Comparator by case-insensitive match against the keys "body", "ZO"
 * and "SYS". The body and system-type comparators come from their shared static instances, while
 * the ZO comparator is the instance passed to the constructor.
 */
package com.valdetec.sync.compare;

import com.valdetec.util.Comparator;
import com.valdetec.util.StringUtil;

public class MessageComparatorLocatorImpl implements MessageComparatorLocator {

    @Override
    public Comparator locate(String comparator) {
        // A key that matches none of the three keys yields null, so callers must handle a missing
        // comparator.
        return StringUtil.equalsIgnoreCase(BodyMessageComparator.KEY, comparator) ? BodyMessageComparator.getInstance()
                : (
                StringUtil.equalsIgnoreCase(ZoBodyMessageComparator.KEY, comparator) ? this.zoBodyMessageComparator
                    : (
                StringUtil.equalsIgnoreCase(SystemTypeMessageComparator.KEY, comparator) ? SystemTypeMessageComparator.getInstance()
                    : null)
                );
    }


    // "factory"
    Comparator zoBodyMessageComparator = null;

    /**
     * The ZO comparator is injected rather than created here; it is stored with no null check, and
     * locate returns it as given.
     */
    public MessageComparatorLocatorImpl(Comparator zoBodyMessageComparator) {
        this.zoBodyMessageComparator = zoBodyMessageComparator;
    }
}
