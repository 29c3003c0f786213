package com.valdetec.util;

public interface Converter<TSource, TDestination> {

    TDestination convert(TSource source) throws DataConversionException;

}
