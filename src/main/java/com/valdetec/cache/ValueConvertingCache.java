/*
 * Presents a cache of TOldValue as a cache of TValue: put turns values into the stored form with
 * the converter's convert, and get turns them back with restore. Failures on either side are
 * logged and swallowed rather than thrown. exists, delete and clear pass straight through, so
 * exists can be true for a key whose get returns null after a failed restore.
 */
package com.valdetec.cache;

import com.valdetec.concurrency.RestorableConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job of this cache is effectively to write values using one data format but present in another. So we might
 * write Strings but read out Date objects. Or vice versa.
 */
public class ValueConvertingCache<TKey, TValue, TOldValue> implements Cache<TKey, TValue> {

    private final static Logger logger = LoggerFactory.getLogger(ValueConvertingCache.class);

    private final Cache<TKey, TOldValue> internal;
    private final RestorableConverter<TValue, TOldValue> converter;

    public ValueConvertingCache(Cache<TKey, TOldValue> internal, RestorableConverter<TValue, TOldValue> converter) {
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public TValue get(TKey key) {
        TOldValue oldVal = this.internal.get(key);

        if (oldVal == null) {
            return null;
        }

        TValue val;
        try {
            // A restore failure gives null, the same as a missing key.
            val = converter.restore(oldVal);
        } catch (Exception e) {
            logger.error("Error converting " + oldVal, e);
            return null;
        }

        return val;
    }

    @Override
    public void put(TKey key, TValue value) {
        if (value != null) {
            try {
                TOldValue oldVal = converter.convert(value);
                internal.put(key, oldVal);
            } catch (Exception e) {
                logger.error("Error converting " + value, e);
                return;
            }
        } else {
            // A null value skips the converter and is stored as null.
            internal.put(key, null);
        }
    }

    @Override
    public boolean exists(TKey key) {
        return this.internal.exists(key);
    }

    @Override
    public void delete(TKey key) {
        this.internal.delete(key);
    }

    @Override
    public void clear() {
        this.internal.clear();
    }
}
