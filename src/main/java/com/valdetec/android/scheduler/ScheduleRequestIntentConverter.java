/*
 * Maps a ScheduleRequest to an Intent's extras and back, using the keys uri, payload, recurring
 * and interval, so a request can be carried by an alarm intent. Only restore needs the intent
 * factory; convert just reads the extras and falls back to defaults for missing ones.
 */
package com.valdetec.android.scheduler;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.Factory;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts to and from the ScheduleRequest and it's intent.
 */
public class ScheduleRequestIntentConverter<T extends Serializable> extends IntentConverterBase<ScheduleRequest<T>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleRequestIntentConverter.class);

    public ScheduleRequestIntentConverter(Factory<Intent> intentFactory) {
        super(intentFactory);
    }

    /**
     * With no factory this instance can only convert. In restore, the create call on the null
     * factory throws inside the try, so it surfaces as a DataConversionException.
     */
    public ScheduleRequestIntentConverter() {
        super(null);
    }

    @Override
    public ScheduleRequest<T> convert(Intent intent) throws DataConversionException {

        // Missing extras become interval 0, recurring false, and a null uri and payload.
        long interval = intent.getLongExtra("interval", 0);
        String uri = intent.getStringExtra("uri");
        T payload = (T)intent.getSerializableExtra("payload");
        boolean recurring = intent.getBooleanExtra("recurring", false);

        return new ScheduleRequest<T>(uri, interval, payload, recurring);
    }

    @Override
    public Intent restore(ScheduleRequest<T> scheduleRequest) throws DataConversionException {
        Intent result;
        // Any failure while creating the intent is logged and rethrown as DataConversionException.
        try {
            result = intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating: " + e);
            throw new DataConversionException("Exception creating: " + e);
        }
        result.putExtra("uri", scheduleRequest.getUri());
        result.putExtra("payload", scheduleRequest.getPayload());
        result.putExtra("recurring", scheduleRequest.isRecurring());
        result.putExtra("interval", scheduleRequest.getInterval());
        return result;
    }

}
