/*
 * Prepared query for unread carbon signatures, built from a read-state provider given false and
 * the minimal row mapper. The constructor is protected, so code outside the package and its
 * subclasses goes through getInstance, which builds once and reuses the result.
 */
package com.valdetec.devicecarbon.signatures.queries;

import com.valdetec.cursors.PreparedQuery;
import com.valdetec.cursors.PreparedQueryBase;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class UnreadCarbonSignaturesPreparedQuery extends PreparedQueryBase<CarbonSignature> {

    private static PreparedQuery<CarbonSignature> instance = null;

    protected UnreadCarbonSignaturesPreparedQuery() {
        super(new ReadStateCarbonSignaturesCursorProvider(false), MinimalCarbonSignatureRowMapper.getInstance());
    }

    public static PreparedQuery<CarbonSignature> getInstance() {
        if (instance == null) {
            instance = new UnreadCarbonSignaturesPreparedQuery();
        }

        return instance;
    }
}
