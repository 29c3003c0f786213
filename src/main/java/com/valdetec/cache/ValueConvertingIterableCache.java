/*
 * Adds iteration to the value-converting cache: get and put come from ValueConvertingCache, while
 * iterator walks the wrapped IterableCache and shows each entry with its value converted. The
 * constructor hands internal and converter to the parent and also keeps its own references, typed
 * as IterableCache, for iteration. Each returned entry is a view over the underlying entry, so
 * conversion happens on every getValue or setValue call rather than when next is called.
 */
package com.valdetec.cache;

import com.valdetec.concurrency.RestorableConverter;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueConvertingIterableCache<TKey, TValue, TOldValue> extends ValueConvertingCache<TKey, TValue, TOldValue> implements IterableCache<TKey, TValue> {
    private final static Logger logger = LoggerFactory.getLogger(ValueConvertingIterableCache.class);

    private final IterableCache<TKey, TOldValue> internal;
    private final RestorableConverter<TValue, TOldValue> converter;

    public ValueConvertingIterableCache(IterableCache<TKey, TOldValue> internal, RestorableConverter<TValue, TOldValue> converter) {
        super(internal, converter);
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public Iterator<Map.Entry<TKey, TValue>> iterator() {
        final Iterator<Map.Entry<TKey, TOldValue>> internalIterable = this.internal.iterator();
        return new Iterator<Map.Entry<TKey, TValue>>() {
            @Override
            public boolean hasNext() {
                return internalIterable.hasNext();
            }

            @Override
            public Map.Entry<TKey, TValue> next() {
                final Map.Entry<TKey, TOldValue> val = internalIterable.next();
                Map.Entry<TKey, TValue> returnVal = new Map.Entry<TKey, TValue>() {
                    @Override
                    public TKey getKey() {
                        return val.getKey();
                    }

                    @Override
                    public TValue getValue() {
                        TValue result = null;
                        try {
                            // A restore failure is ignored without logging and reads as null.
                            result = ValueConvertingIterableCache.this.converter.restore(val.getValue());
                        } catch (Exception ignored) {
                        }
                        return result;
                    }

                    @Override
                    public TValue setValue(TValue value) {
                        try {
                            // Writes the converted value into the underlying entry; a failure is
                            // only logged, and the entry keeps its old value.
                            val.setValue(ValueConvertingIterableCache.this.converter.convert(value));
                        } catch (Exception e) {
                            logger.error("ERROR:", e);
                        }
                        // Returns the argument itself rather than the entry's earlier value.
                        return value;
                    }
                };
                return returnVal;
            }

            @Override
            public void remove() {
                // Removal acts on the wrapped cache's iterator, with whatever support that
                // iterator provides.
                internalIterable.remove();
            }
        };
    }
}
