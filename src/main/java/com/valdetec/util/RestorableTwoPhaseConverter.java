package com.valdetec.util;

import com.valdetec.concurrency.RestorableConverter;

/**
 * Ok this is really tricky. This wraps two converters. Ok, you know that, but
 * we're taking a converter A -> B and a converter B -> C and making one from A -> C (through B).
 * This is because we don't want to make assumptions about restoring B -> A from converter A -> B and another converter B -> A.
 */
public class RestorableTwoPhaseConverter<TSource, TIntermediate, TDestination> implements
        RestorableConverter<TSource, TDestination> {

    RestorableConverter<TSource, TIntermediate> phase1;
    RestorableConverter<TIntermediate, TDestination> phase2;

    public RestorableTwoPhaseConverter(
            RestorableConverter<TSource, TIntermediate> phase1,
            RestorableConverter<TIntermediate, TDestination> phase2) {
        this.phase1 = phase1;
        this.phase2 = phase2;
    }

    @Override
    public TDestination convert(TSource tSource) throws DataConversionException {
        // Any failure in either phase, even a DataConversionException, is wrapped in a new
        // DataConversionException.
        try {
            TIntermediate inter = phase1.convert(tSource);
            return phase2.convert(inter);
        } catch (Exception e) {
            throw new DataConversionException(e);
        }
    }

    
    @Override
    public TSource restore(TDestination tDestination)
            throws DataConversionException {
        try {
            // Restore runs in reverse order: phase2 back to the intermediate first, then phase1
            // back to the source.
            TIntermediate inter = phase2.restore(tDestination);
            return phase1.restore(inter);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataConversionException(e);
        }
    }
}
