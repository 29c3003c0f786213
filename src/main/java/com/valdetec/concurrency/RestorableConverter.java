package com.valdetec.concurrency;

import com.valdetec.util.Converter;
import com.valdetec.util.DataConversionException;

/**
 * A converter that can also convert back.
 */
public interface RestorableConverter<TSource, TDestination> extends Converter<TSource, TDestination> {

	TSource restore(TDestination destination) throws DataConversionException;

}
