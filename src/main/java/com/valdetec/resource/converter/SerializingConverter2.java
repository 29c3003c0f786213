package com.valdetec.resource.converter;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.SerializingUtil;

import java.io.IOException;
import java.io.Serializable;

/**
 * Convert from a java.io.Serializable into a byte array.
 *
 * SerializingConverter is the mirror image of this one, converting in the other direction.
 *
 * Both exist because a single class cannot implement both RestorableConverter<T, byte[]>
 * and RestorableConverter<byte[], T>: after type erasure the two would clash.
 *
 * @param <T> the serializable type
 */
public class SerializingConverter2<T extends Serializable> implements RestorableConverter<T, byte[]> {
    @Override
    public byte[] convert(T source) throws DataConversionException {
        // convert from a Serializable into a byte array.
        try {
            // Only IOException is wrapped; unchecked exceptions from serializing propagate
            // unchanged.
            return SerializingUtil.serialize(source);
        } catch (IOException e) {
            throw new DataConversionException(e);
        }
    }

    @Override
    public T restore(byte[] underlying) throws DataConversionException {
        try {
            // The cast is unchecked, so a stream holding another serialized type passes here and
            // fails only where the result is used as T.
            return (T) SerializingUtil.deserialize(underlying);
        } catch (Exception e) {
            // Every failure, checked or runtime, is wrapped so callers handle one exception type.
            throw new DataConversionException(e);
        }
    }
}
