/*
 * Serializable record of one cache row: id, key, raw bytes, expiry and tag.
 */
package com.valdetec.cache;

import java.io.Serializable;

public class CacheEntry implements Serializable {

    private static final long serialVersionUID = 7563808284991093488L;
    public long id = -1L;
    public String key;
    public byte[] data;
    public long expires;
    public String tag;

    public static String getStringData(CacheEntry cacheEntry) {
        return new String(cacheEntry.data);
    }

    @Override
    public boolean equals(Object o) {

        // Only the key counts, so entries with the same key but different ids or data are equal;
        // hashCode agrees and gives 237 for a null key.
        if (o == null || getClass() != o.getClass())
            return false;

        CacheEntry other = (CacheEntry) o;
        return key == null ? other.key == null : key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return (key != null ? key.hashCode() : 0) + 237;
    }
}
