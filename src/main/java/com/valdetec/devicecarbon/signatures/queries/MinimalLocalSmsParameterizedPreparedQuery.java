/*
 * Pairs the shared SMS cursor provider with the SMS row mapper so its queries yield
 * CarbonSignature objects; getInstance builds one instance on its first call and hands back that
 * same one afterwards.
 */
package com.valdetec.devicecarbon.signatures.queries;

import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class MinimalLocalSmsParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<CarbonSignature> {

    static MinimalLocalSmsParameterizedPreparedQuery instance = null;

    public MinimalLocalSmsParameterizedPreparedQuery() {
        super(MinimalLocalSmsParameterizedCursorProvider.getInstance(), MinimalLocalCarbonSignatureRowMapper.getSmsInstance());
    }

    public static MinimalLocalSmsParameterizedPreparedQuery getInstance() {
        if (instance == null) {
            instance = new MinimalLocalSmsParameterizedPreparedQuery();
        }

        return instance;
    }
}
