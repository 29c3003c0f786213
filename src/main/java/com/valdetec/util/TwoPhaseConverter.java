package com.valdetec.util;

/**
 * Makes one converter A -> C from a converter A -> B and a converter B -> C.
 */
public class TwoPhaseConverter<TSource, TIntermediate, TDestination> implements
        Converter<TSource, TDestination> {

    Converter<TSource, TIntermediate> phase1;
    Converter<TIntermediate, TDestination> phase2;

    public TwoPhaseConverter(Converter<TSource, TIntermediate> phase1,
            Converter<TIntermediate, TDestination> phase2) {
        this.phase1 = phase1;
        this.phase2 = phase2;
    }

    @Override
    public TDestination convert(TSource tSource) throws DataConversionException {
        // Any failure in either phase is wrapped in a new DataConversionException.
        try {
            return phase2.convert(phase1.convert(tSource));
        } catch (Exception e) {
            throw new DataConversionException(e);
        }
    }
}
