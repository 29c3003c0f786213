/*
 * Moves a CarbonDescriptor into and out of an Intent as a serializable extra under the key
 * "carbonDescriptor". restore builds the Intent with the intentFactory inherited from
 * IntentConverterBase, and convert reads the same key back. Both directions depend on that single
 * key constant.
 */
package com.valdetec.util;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.carbon.CarbonDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts into Intent and back from it.
 */
public class CarbonDescriptorIntentConverter extends IntentConverterBase<CarbonDescriptor> {

    private static final String CARBON_DESCRIPTOR = "carbonDescriptor";
    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonDescriptorIntentConverter.class);

    private static final CarbonDescriptorIntentConverter INSTANCE = new CarbonDescriptorIntentConverter();

    @Override
    public CarbonDescriptor convert(Intent intent) throws DataConversionException {
        // Expects an Intent that carries extras, such as one built by restore. The cast fails if
        // another type is stored under the key.
        return (CarbonDescriptor) intent.getExtras().getSerializable(CARBON_DESCRIPTOR);
    }

    @Override
    public Intent restore(CarbonDescriptor carbonDescriptor) throws DataConversionException {
        Intent intent;
        // A failure to create the Intent is logged and turned into a null return, not an
        // exception, so callers of restore must check for null.
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating: " + e);
            return null;
        }

        // The descriptor is stored as given. A null descriptor yields an Intent whose extra
        // converts back to null.
        intent.putExtra(CARBON_DESCRIPTOR, carbonDescriptor);
        return intent;
    }

    public static CarbonDescriptorIntentConverter getInstance() {
        return INSTANCE;
    }
}
