package com.valdetec.util;

/**
 * This is a simple interface for transferring a `build object` to an `output object`.
 */
public interface Builder<TInput, TOutput> {

    /**
     * Fills the caller-supplied result instead of returning a new object.
     */
    void build(TInput input, TOutput result);


}
