package com.valdetec.format;

import com.valdetec.util.DataConversionException;

public interface Formatter<T> {

    public T format(T input) throws DataConversionException;
}
