/*
 * Lifts an element converter to whole lists: convert and restore each walk the list in order,
 * passing every non-null element to the wrapped converter and keeping null elements as null, so
 * the output keeps the input's size and positions.
 */
package com.valdetec.util;

import com.valdetec.concurrency.RestorableConverter;

import java.util.ArrayList;
import java.util.List;

public class ListConverter<TSource, TDestination> implements RestorableConverter<List<TSource>, List<TDestination>> {

    RestorableConverter<TSource, TDestination> converter;

    public ListConverter(RestorableConverter<TSource, TDestination> converter) {
        this.converter = converter;
    }

    @Override
    public List<TDestination> convert(List<TSource> models) throws DataConversionException {
        // A null list maps to null rather than to an empty list.
        if (models == null) {
            return null;
        }

        List<TDestination> result = new ArrayList<TDestination>(models.size());

        for (TSource model : models) {

            if (model == null) {
                result.add(null);
                continue;
            }

            // A DataConversionException from the element converter ends the whole conversion, so
            // no partial list is returned.
            result.add(converter.convert(model));
        }

        return result;
    }

    @Override
    public List<TSource> restore(List<TDestination> models) throws DataConversionException {
        if (models == null) {
            return null;
        }

        List<TSource> result = new ArrayList<TSource>();

        for (TDestination model : models) {
            if (model == null) {
                result.add(null);
                continue;
            }

            result.add(converter.restore(model));
        }

        return result;
    }

}
