/*
 * Stores values of a serializable type through a DiskBackedRetryingLoader that holds bytes, using
 * Java serialization in both directions. Source values are turned into bytes before they reach
 * diskBacked, and bytes coming back are turned into values before callers see them. Reads go
 * through internal, while size, expiry, clear, delete and put act on diskBacked directly.
 */
package com.valdetec.resource;

import com.valdetec.concurrency.RestorableConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class DiskBackSerializingRetryingLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {

    public DiskBackedRetryingLoader<TKey> diskBacked;
    private RestorableConverter<TValue, byte[]> converter;
    private final ResourceLoader<TKey, TValue> internal;

    public DiskBackSerializingRetryingLoader(File dir, ResourceLoader<TKey, TValue> sourceLoader, long timeout, long size, long waitTime, int trys) {
        // Adapts the source to bytes for diskBacked: restore serializes a source value, while
        // convert throws if called.
        ValueConvertingResourceLoader<TKey, byte[], TValue> converting = new ValueConvertingResourceLoader<TKey, byte[], TValue>
                (sourceLoader, new RestorableConverter<byte[], TValue>() {
            public TValue convert(byte[] source) {
                throw new RuntimeException("should never use this");
            }

            public byte[] restore(TValue underlying) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // writeObject needs a Serializable object graph; a NotSerializableException or
                    // any other IOException becomes a RuntimeException.
                    ObjectOutputStream out = new ObjectOutputStream(bos);
                    try {
                        out.writeObject(underlying);
                    }finally{
                        // Closing flushes the object stream's buffered bytes into bos, so
                        // toByteArray must come after it.
                        out.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return bos.toByteArray();
            }
        });
        diskBacked = new DiskBackedRetryingLoader
                <TKey>(dir, converting, timeout, size, waitTime, trys);

        // Serializes values for put and deserializes the bytes diskBacked returns.
        converter = new RestorableConverter<TValue, byte[]>(){

            public byte[] convert(TValue source) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream out = new ObjectOutputStream(bos);
                    try {
                        out.writeObject(source);
                    }finally{
                        out.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return bos.toByteArray();
            }

            public TValue restore(byte[] underlying) {
                Object object = null;
                ByteArrayInputStream bis = new ByteArrayInputStream(underlying);
                try {
                    ObjectInputStream input = new ObjectInputStream(bis);
                    object = input.readObject();
                } catch (StreamCorruptedException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // Unchecked cast: bytes holding another type are not caught here but where the
                // caller uses the value.
                return (TValue)object;
            }

        };

        // Reads flow from internal to diskBacked and, on a miss there, to the converting source
        // adapter.
        internal = new ValueConvertingResourceLoader<TKey, TValue, byte[]>
                (diskBacked, converter);
    }

    public void setMaxSize(long maxSize) {
        diskBacked.setMaxSize(maxSize);
    }

    public long getMaxSize() {
        return diskBacked.getMaxSize();
    }

    public void setExpiresTimeout(long timeout) {
        diskBacked.setExpiresTimeout(timeout);
    }

    public long getExpiresTimeout() {
        return diskBacked.getExpiresTimeout();
    }

    public boolean search(TKey key) throws Exception {
        return internal.search(key);
    }

    public TValue query(TKey key) throws Exception {
        return internal.query(key);
    }

    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        return internal.queryAll(keys);
    }

    public void clear() {
        diskBacked.clear();
    }

    public void delete(TKey key) {
        diskBacked.delete(key);
    }

    /**
     * Serializes with the same converter that reads values back; any failure surfaces as a
     * RuntimeException.
     */
    public void put(TKey key, TValue value) {
        try {
            diskBacked.put(key, converter.convert(value));
        } catch (Exception e) {
            throw new RuntimeException("SOMETHING NOT COOL");
        }
    }

}
