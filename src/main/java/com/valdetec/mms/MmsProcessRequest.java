package com.valdetec.mms;

import com.valdetec.mms.dto.Mms;

import java.io.Serializable;

/**
 * Pairs an MMS with a caller-defined tag. Serialization succeeds only if both the Mms and the tag
 * are serializable.
 */
public class MmsProcessRequest<T> implements Serializable {

    private final Mms mms;
    private final T tag;

    public MmsProcessRequest(Mms mms, T tag) {
        this.mms = mms;
        this.tag = tag;
    }

    public T getTag() {
        return tag;
    }

    public Mms getMms() {
        return mms;
    }
}
