package com.valdetec.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first, so the last one is the oldest. Files modified at the same time are
 * ordered by path, so none of them is taken for another.
 */
public class LastModifiedComparator implements Comparator<File> {

    private static final LastModifiedComparator INSTANCE = new LastModifiedComparator();

    public static LastModifiedComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(File a, File b) {
        int result = b.lastModified() < a.lastModified() ? -1 : (b.lastModified() == a.lastModified() ? 0 : 1);
        return result != 0 ? result : a.compareTo(b);
    }

}
