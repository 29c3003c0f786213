package com.valdetec.devicecarbon.features.capture;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.valdetec.format.Formatter;
import com.valdetec.mms.MmsUtil;
import com.valdetec.mms.dto.Mms;
import com.valdetec.observers.ObservableBufferedContentObserver;
import com.valdetec.timers.Timer;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.LastSeenHelper;
import com.valdetec.util.StringUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes outbound MMS newer than a stored last-seen id, watching every conversation URI.
 */
public class OutboundMmsContentObserver extends ObservableBufferedContentObserver<Collection<Mms>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OutboundMmsContentObserver.class);

    private static final Uri MMS_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations/");
    private final Context context;
    private final LastSeenHelper lastSeenHelper;
    private Formatter<String> formatter;

    public OutboundMmsContentObserver(final Context context, Timer timer, Formatter<String> formatter) {
        super(timer, 9000L);
        this.context = context;
        this.formatter = formatter;
        this.lastSeenHelper = new LastSeenHelper("OutboundMms");
    }

    public static OutboundMmsContentObserver register(final Context context, Timer timer, Formatter<String> formatter) {
        final OutboundMmsContentObserver observer = new OutboundMmsContentObserver(context, timer, formatter);

        final ContentResolver contentResolver = context.getContentResolver();
        // true also reports changes to descendant URIs, such as individual conversations.
        contentResolver.registerContentObserver(MMS_CONVERSATIONS_URI, true, observer);

        return observer;
    }

    @Override
    public void run() {
        int localId;

        // step 0 find out what the last local MMS is
        try {
            localId = getLastLocalMmsId();
        } catch (Exception e) {
            // can't find it! GIVE UP!
            LOGGER.error("Error getting last local MMS id:", e);
            // Without the local max id nothing is published, and the stored id is left as it is.
            return;
        }

        // step 1 get last id
        int lastSeenId = lastSeenHelper.query(context);

        // -1 means no id is stored yet. Starting from the current max keeps the first run from
        // publishing older MMS: a local max of 42 stores 42 and queries after 42.
        if (lastSeenId == -1) {
            // first time we've seen MMS's. To avoid *all* outbound MMS from showing up
            // lets assume the local last id is the lastSeen id.
            lastSeenId = localId;
        } else if (lastSeenId >= localId) {
            // No new MMS's have come in.
            //
            // If we had a crash during send, then the local id wouldn't increase (stupid android),
            // therefore we wouldn't try and resend
            LOGGER.debug("Did not detect any new Outbound MMS. Last seen: " + lastSeenId + ", local: " + localId);
            return;
        }

        // Stored before the list is read, so MMS in this range are not fetched again even if a
        // step below returns early or throws.
        lastSeenHelper.set(context, localId);

        final Collection<Mms> mmses = MmsUtil.getOutboundMmsList(context.getContentResolver(), lastSeenId);

        if (CollectionUtil.isNullOrEmpty(mmses)) {
            LOGGER.debug("Could not find any local MMS after id " + lastSeenId);
            return;
        }

        // Format all the header addresses so that they match our standard telephony format
        formatMms(mmses);

        observableHelper.notifyObservers(this, mmses);
    }

    private void formatMms(final Collection<Mms> mmses) {
        for (Mms mms : mmses) {
            mms.getHeader().setFrom(format(mms.getHeader().getFrom()));
            mms.getHeader().setTo(format(mms.getHeader().getTo()));
            mms.getHeader().setBcc(format(mms.getHeader().getBcc()));
            mms.getHeader().setCc(format(mms.getHeader().getCc()));
        }
    }

    /**
     * Null or empty becomes "". A formatter error falls back to the raw address.
     */
    private String format(final String address) {
        if (StringUtil.isNullOrEmpty(address)) {
            return "";
        }

        try {
            return formatter.format(address);
        } catch (Exception e) {
            // gotta send *something*, you know?
            LOGGER.warn("Could not format address: " + address);
            return address;
        }
    }

    private int getLastLocalMmsId() throws Exception {
        return MmsUtil.getMaxOutboundMmsId(context);
    }
}
