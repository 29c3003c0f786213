package com.valdetec.devicecarbon.features.capture;

import android.content.ContentResolver;
import android.content.Intent;

import com.valdetec.app.Locale;
import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.mms.MmsUtil;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsHeader;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;
import com.valdetec.util.DataConversionException;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InboundMmsIntentComponent captures mms intents from the android system and turns them in to events.
 */
public class InboundMmsIntentComponent extends Component<Application<AndroidConfiguration>> implements Callback {
    /**
     * Pause in milliseconds between lookups: 10000 ms is 10 seconds.
     */
    private static final int PAUSE = 10000;
    private static final int RETRY = 12;
    private static final Logger LOGGER = LoggerFactory.getLogger(InboundMmsIntentComponent.class);

    /**
     * The Android content resolver used to look up the mms details.
     */
    @Inject
    ContentResolver contentResolver;
    @Inject
    Locale locale;
    @Inject
    Timer timer;
    Converter<Intent, MmsHeader> converter = MmsHeaderIntentConverter.getInstance();

    @Override
    protected void onInit() {
        // Both intents go through the same path. The converter rejects any intent whose type is
        // not the MMS data type.
        subscribe("/intent/received/android.provider.Telephony.WAP_PUSH_RECEIVED", this);
        subscribe("/intent/received/android.provider.Telephony.SMS_RECEIVED", this);
    }

    @Override
    public void notify(String s, EventData eventData) throws Exception {
        Intent intent = EventDataUtil.getExtra(Intent.class, eventData);

        // Throwing here rather than ignoring the event leaves it to the pub/sub caller to handle
        // the bad event.
        if (intent == null) {
            throw new IllegalArgumentException("intent null");
        }

        final MmsHeader header = converter.convert(intent);

        if (header == null) {
            throw new IllegalArgumentException("header null");
        }

        getMmsAndAnnounce(header);
    }

    private void getMmsAndAnnounce(MmsHeader header) {
        getMmsAndAnnounce(header, 0);
    }

    /**
     * The MMS may not be in the content provider yet when the push arrives, so the lookup is
     * polled. After the first attempt (retryCount 0), retries 1 through 12 follow, each 10 seconds
     * apart.
     */
    private void getMmsAndAnnounce(final MmsHeader header, final int retryCount) {

        if (retryCount > RETRY) {
            LOGGER.error("Could not resolve in 12 attempts. Quitting.");
            return;
        }

        Mms mms = MmsUtil.getMmsDetails(contentResolver, header);

        if (isValidMms(mms)) {
            // Addresses are formatted in place before the MMS is published.
            format(mms.getHeader());

            publish("/android/mms/received", mms);
        } else {
            timer.newTimeout(new TimerTask() {
                @Override
                public void run(Timeout timeout) throws Exception {
                    // Runs on the timer's thread, not the thread that delivered the intent.
                    getMmsAndAnnounce(header, retryCount + 1);
                }
            }, PAUSE, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Valid only with a positive ID and at least one part. An MMS that is found but has no parts
     * yet is retried.
     */
    private static boolean isValidMms(Mms mms) {
        if (mms == null || mms.getId() <= 0 || CollectionUtil.isNullOrEmpty(mms.getParts())) {
            return false;
        }

        return true;
    }

    private void format(MmsHeader header) {
        // If one field fails, the fields set before it keep their formatted values and the rest
        // stay raw.
        try {
            header.setFrom(locale.getRegionCodeFormatter().format(header.getFrom()));
            header.setTo(locale.getRegionCodeFormatter().format(header.getTo()));
            header.setBcc(locale.getRegionCodeFormatter().format(header.getBcc()));
            header.setCc(locale.getRegionCodeFormatter().format(header.getCc()));
        } catch (DataConversionException e) {
            LOGGER.error("Error formatting! " + e);
        }
    }
}
