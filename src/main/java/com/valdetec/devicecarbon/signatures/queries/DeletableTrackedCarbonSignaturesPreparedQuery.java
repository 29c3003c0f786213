package com.valdetec.devicecarbon.signatures.queries;

import com.valdetec.cursors.PreparedQuery;
import com.valdetec.cursors.PreparedQueryBase;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class DeletableTrackedCarbonSignaturesPreparedQuery extends PreparedQueryBase<CarbonSignature> {

    /**
     * With no selection every carbon row qualifies, capped at 150 by the default sort order,
     * highest _id first.
     */
    public static class DeletableCarbonSignatureCursorProvider extends CarbonSignatureCursorProvider{
        public DeletableCarbonSignatureCursorProvider() {
            super(MinimalCarbonSignatureRowMapper.PROJECTION, null);
        }
    }

    public static PreparedQuery<CarbonSignature> instance;

    protected DeletableTrackedCarbonSignaturesPreparedQuery(){

        // The mapper reads exactly the columns in this projection.
        super(new DeletableCarbonSignatureCursorProvider(), MinimalCarbonSignatureRowMapper.getInstance());
    }

    public static PreparedQuery<CarbonSignature> getInstance() {
        if(instance == null) {
            instance = new DeletableTrackedCarbonSignaturesPreparedQuery();
        }
        return instance;
    }
}
