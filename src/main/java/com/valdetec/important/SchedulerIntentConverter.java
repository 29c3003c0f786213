package com.valdetec.important;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.framework.IntentConverter;
import com.valdetec.util.DataConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between a scheduler Intent and the request id it carries in the "requestId" extra.
 */
public class SchedulerIntentConverter extends IntentConverterBase<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerIntentConverter.class);
    private static IntentConverter<String> INSTANCE = new SchedulerIntentConverter();

    @Override
    public String convert(Intent input) throws DataConversionException {
        // Returns null when the Intent has no "requestId" extra.
        return input.getStringExtra("requestId");
    }

    @Override
    public Intent restore(String token) throws DataConversionException {
        Intent intent = null;
        try {
            intent = intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            throw new DataConversionException("Exception creating! " + e);
        }
        // Uses the same "requestId" key that convert reads, so a restored Intent converts back to
        // the same token.
        intent.putExtra("requestId", token);
        return intent;
    }

    public static IntentConverter<String> getInstance() {
        return INSTANCE;
    }
}
