package com.valdetec.util;

import com.valdetec.api.dto.CarbonEvent;
import com.valdetec.api.signals.dto.DeliveredMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the CarbonEvent out of a signal's content, a JSON object {"carbonDescriptor":"<xml>"}.
 */
public class DeliveredMessageContentConverter implements Converter<DeliveredMessage, CarbonEvent> {

    private static final DeliveredMessageContentConverter INSTANCE = new DeliveredMessageContentConverter();

    @Override
    public CarbonEvent convert(DeliveredMessage source) throws DataConversionException {
        try {
            CarbonEvent event = new CarbonEvent();
            event.carbonDescriptor = new JSONObject(source.getContent()).getString("carbonDescriptor");
            return event;
        } catch (JSONException e) {
            throw new DataConversionException(e);
        }
    }

    public static DeliveredMessageContentConverter getInstance() {
        return INSTANCE;
    }
}
