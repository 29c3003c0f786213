/*
 * Persists values through SqlCacheManager as byte arrays. put turns a value into bytes with the
 * RestorableConverter's restore and stores them under the key; get reads the stored row back and
 * rebuilds the value with convert. Every key first passes through getKey, which adds the optional
 * prefix, so caches with different prefixes can share one table without their keys meeting. Each
 * call fetches the ContentResolver from the held Context.
 */
package com.valdetec.cache;

import android.content.Context;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;

/**
 * Stores objects in the SQL cache as byte arrays.
 */
public class SqlCache<TValue> implements Cache<String, TValue> {

    /**
     * Reads the first byte only: 1 gives true and any other first byte gives false, while an array
     * that CollectionUtil.isNullOrEmpty reports gives false; restore writes a single byte, 1 or 0.
     */
    public static final Converter<byte[], Boolean> BOOLEAN_CONVERTER = new Converter<byte[], Boolean>() {
        @Override
        public Boolean convert(byte[] value) {
            if (CollectionUtil.isNullOrEmpty(value)) {
                return false;
            }
            return value[0] == 1;
        }

        public byte[] restore(Boolean value) {
            if (value) {
                return new byte[]{1};
            } else {
                return new byte[]{0};
            }
        }
    };

    RestorableConverter<byte[], TValue> converter;
    Context context;
    String prefix;

    public SqlCache(Context context, RestorableConverter<byte[], TValue> converter, String prefix) {
        this.converter = converter;
        this.prefix = prefix;
        this.context = context;
    }

    public SqlCache(Context context, RestorableConverter<byte[], TValue> converter) {
        this.converter = converter;
        this.context = context;
    }

    @Override
    public TValue get(String key) {
        return unwrap(SqlCacheManager.get(context.getContentResolver(), getKey(key)));
    }

    /**
     * With prefix "user_" the key "42" becomes "user_42"; the two-argument constructor leaves
     * prefix null, so keys are used unchanged.
     */
    private String getKey(String key) {
        if (prefix != null) {
            return prefix + key;
        }

        return key;
    }

    @Override
    public void put(String key, TValue value) {
        SqlCacheManager.set(context.getContentResolver(), getKey(key), wrap(value));
    }

    @Override
    public boolean exists(String key) {
        // True whenever a row exists for the key, even one whose data is empty and for which get
        // returns null.
        return SqlCacheManager.get(context.getContentResolver(), getKey(key)) != null;
    }

    @Override
    public void delete(String key) {
        SqlCacheManager.delete(context.getContentResolver(), getKey(key));
    }

    @Override
    public void clear() {
    }

    private TValue unwrap(CacheEntry cacheEntry) {
        TValue value = null;

        // A missing row, empty data or no converter yields null; a converter failure is printed
        // and rethrown as a RuntimeException.
        if (converter != null && cacheEntry != null && !CollectionUtil.isNullOrEmpty(cacheEntry.data)) {
            try {
                value = converter.convert(cacheEntry.data);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("You need to handle this ");
            }
        }

        return value;
    }

    private byte[] wrap(TValue value) {
        byte[] data = null;
        if (converter != null && value != null) {
            try {
                data = converter.restore(value);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("You need to handle this ");
            }
        }

        return data;
    }
}
