/*
 * Converts between EventData and a typed value: convert takes the extra out of an event via
 * EventDataUtil.getExtra and casts it to T, and restore wraps a value in a new EventData. The
 * class has no instance fields, so one shared instance serves every T.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.util.Converter;
import com.valdetec.util.DataConversionException;

public class SimpleEventDataConverter<T> implements RestorableConverter<EventData, T> {

    private static final SimpleEventDataConverter INSTANCE = new SimpleEventDataConverter();

    public static <T> Converter<EventData, T> getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public T convert(EventData eventData) throws DataConversionException {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the result, not here.
        return (T) EventDataUtil.getExtra(eventData);
    }

    @Override
    public EventData restore(T data) throws DataConversionException {
        return new EventData(data);
    }
}
