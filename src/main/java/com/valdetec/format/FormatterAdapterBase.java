package com.valdetec.format;

import com.valdetec.util.DataConversionException;

/**
 * Wraps another formatter. By default it formats exactly as the delegate does.
 */
public abstract class FormatterAdapterBase<T> implements Formatter<T> {

    private final Formatter<T> delegate;

    protected FormatterAdapterBase(Formatter<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T format(T input) throws DataConversionException {
        return delegate.format(input);
    }
}
