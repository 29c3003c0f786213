/*
 * Filters carbon signature rows on the read column with one bound value taken from
 * CarbonSignature.getReadValue, using the minimal row mapper's projection unless another
 * projection is given.
 */
package com.valdetec.devicecarbon.signatures.queries;

import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class ReadStateCarbonSignaturesCursorProvider extends CarbonSignatureCursorProvider {

    public static final String[] DEFAULT_PROJECTION = MinimalCarbonSignatureRowMapper.PROJECTION;

    public ReadStateCarbonSignaturesCursorProvider(final String[] projection, final boolean read) {
         super(projection, String.format("%s = ?", "read"), CarbonSignature.getReadValue(read));
    }

    public ReadStateCarbonSignaturesCursorProvider(boolean read) {
        this(DEFAULT_PROJECTION, read);
    }

}
