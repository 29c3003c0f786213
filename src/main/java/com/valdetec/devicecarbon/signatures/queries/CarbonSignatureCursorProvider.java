package com.valdetec.devicecarbon.signatures.queries;

import com.valdetec.cursors.ParametrisedCursorProviderAdapter;

/**
 * Binds a fixed selection and its arguments to a carbon signature cursor provider.
 */
public class CarbonSignatureCursorProvider extends ParametrisedCursorProviderAdapter {

    public CarbonSignatureCursorProvider(long _id) {
        this("_id = ?", String.valueOf(_id));
    }

    /**
     * A null key is bound as the text "null", not SQL NULL.
     */
    public CarbonSignatureCursorProvider(String handset_key) {
        super(
                CarbonSignatureParameterizedCursorProvider.getInstance(),
                "handset_key = ?",
                String.valueOf(handset_key)
        );
    }

    public CarbonSignatureCursorProvider(String selection, String... selectionparams) {
        super(CarbonSignatureParameterizedCursorProvider.getInstance(), selection, selectionparams);
    }

    /**
     * Builds its own provider for this projection instead of sharing the default one.
     */
    public CarbonSignatureCursorProvider(String[] projection, String selection, String... selectionArgs) {
        super(new CarbonSignatureParameterizedCursorProvider(projection), selection, selectionArgs);
    }
}
