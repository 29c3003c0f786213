package com.valdetec.devicecarbon.features.capture;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.mms.MmsUtil;
import com.valdetec.mms.dto.MmsHeader;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter to parse mms intents coming through OTA from the Android system.
 */
public class MmsHeaderIntentConverter extends IntentConverterBase<MmsHeader> {
    /**
     * Only intents of this MIME type are accepted.
     */
    private static final String DATA_TYPE = "application/vnd.wap.mms-message";
    private static final Logger LOGGER = LoggerFactory.getLogger(MmsHeaderIntentConverter.class);
    private static final MmsHeaderIntentConverter INSTANCE = new MmsHeaderIntentConverter();

    @Override
    public MmsHeader convert(Intent intent) {
        //check data type
        String type = intent.getType();
        // The type and data checks run before parsing, so a wrong or empty intent fails with a
        // clear exception.
        if (!StringUtil.equals(type, DATA_TYPE)) {
            throw new IllegalArgumentException(String.format("DataType was %s should be %s", type, DATA_TYPE));
        }
        byte[] data = intent.getByteArrayExtra("data");
        if (CollectionUtil.isNullOrEmpty(data)) {
            throw new NullPointerException("data");
        }

        try {
            return MmsUtil.getMmsHeader(intent);
        } catch (Exception e) {
            // Any parse failure is rethrown unchecked, so callers get no null header from this
            // path.
            throw new RuntimeException(e);
        }
    }

    /**
     * The rebuilt intent carries only the MIME type, not the header's data.
     */
    @Override
    public Intent restore(MmsHeader data) {
        Intent intent = null;
        try {
            intent = intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating: " + e);
            // Returns null instead of throwing when the factory fails.
            return null;
        }
        intent.setType(DATA_TYPE);
        return intent;
    }

    public static MmsHeaderIntentConverter getInstance() {
        return INSTANCE;
    }
}
