package com.valdetec.mms;

import com.valdetec.mms.dto.MmsPart;

import java.io.InputStream;

/**
 * Implemented for ContentResolver access and for network download, so callers read parts the same
 * way from either source.
 */
public interface MmsPartDataResolver {

    /**
     * Get a stream with the data of the given part.
     */
    InputStream getStream(MmsPart part) throws Exception;

}
