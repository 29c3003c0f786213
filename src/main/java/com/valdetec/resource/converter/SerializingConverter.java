package com.valdetec.resource.converter;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.SerializingUtil;

import java.io.IOException;
import java.io.Serializable;

/**
 * Converts a byte array into a java.io.Serializable. SerializingConverter2 is the mirror
 * image of this one, converting in the other direction.
 *
 * @param <T> the serializable type
 */
public class SerializingConverter<T extends Serializable> implements RestorableConverter<byte[], T> {
    @Override
    public T convert(byte[] source) throws DataConversionException {
        // convert from a byte array into java.io.Serializable
        try {
            // The cast is unchecked, so bytes holding another serialized type pass here and fail
            // only where the result is used as T.
            return (T) SerializingUtil.deserialize(source);
        } catch (Exception e) {
            // Checked and runtime failures alike reach callers as DataConversionException.
            throw new DataConversionException(e);
        }
    }

    @Override
    public byte[] restore(T underlying) throws DataConversionException {
        try {
            // Only IOException is wrapped; unchecked exceptions from serializing propagate
            // unchanged.
            return SerializingUtil.serialize(underlying);
        } catch (IOException e) {
            throw new DataConversionException(e);
        }
    }
}
