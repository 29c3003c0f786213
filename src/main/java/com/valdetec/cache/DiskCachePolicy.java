/*
 * Decision hook for whether a given cache file should be ejected.
 */
package com.valdetec.cache;

import java.io.File;

public interface DiskCachePolicy {
    public boolean eject(File file);
}
