package com.valdetec.devicecarbon.features.capture;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Telephony;

import com.valdetec.android.DefaultSms;
import com.valdetec.android.Sms;
import com.valdetec.concurrency.WakeLockDetector;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.devicecarbon.signatures.queries.CarbonSignatureParameterizedPreparedQuery;
import com.valdetec.format.Formatter;
import com.valdetec.observers.ObservableBufferedContentObserver;
import com.valdetec.timers.Timer;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes outbound SMS newer than the shared outbound last-seen id, skipping messages already
 * tracked as carbon signatures.
 */
public class OutboundSmsContentObserver extends ObservableBufferedContentObserver<Collection<Sms>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OutboundSmsContentObserver.class);

    private Context context;
    private ContentResolver contentResolver;
    private Formatter<String> formatter;

    public OutboundSmsContentObserver(Context context, Timer timer, Formatter<String> formatter) {
        super(timer, 1000L);
        this.context = context;
        this.formatter = formatter;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Requires a wake lock. The baseline id is stored before the observer is registered, so the
     * first change already has a starting point.
     */
    public static OutboundSmsContentObserver register(Context context, Timer timer, Formatter<String> formatter) {
        WakeLockDetector.assertWakeLocked();
        ContentResolver contentResolver = context.getContentResolver();
        int id = CarbonSignatureParameterizedPreparedQuery.getMostRecentOutboundTrackedMessageId(contentResolver);
        // 0 means no tracked outbound message exists. The newest local outbound id is used
        // instead, so existing messages are not published.
        if (id == 0) {
            id = CarbonSignatureParameterizedPreparedQuery.getMostRecentOutboundLocalMessageId(contentResolver);
        }
        LOGGER.debug("Initializing the 'lastSeenId' to " + id);
        setLastSeen(context, id);
        OutboundSmsContentObserver observer = new OutboundSmsContentObserver(context, timer, formatter);
        contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);

        return observer;
    }

    @Override
    public synchronized void run() {
        WakeLockDetector.assertWakeLocked();
        LOGGER.debug("Got SMSOutboundObserver.onChange called.");
        int lastId = CarbonSignatureDataProvider.lastSeenOutboundHelper.getOrQuery(context);
        List<CarbonSignature> carbonSignatures = CarbonSignatureParameterizedPreparedQuery.getMostRecentOutboundMessages(contentResolver, String.valueOf(lastId));
        // Only a null result leads to verifyLastId. An empty list ends with nothing published.
        if (carbonSignatures != null) {
            LOGGER.debug("Found " + carbonSignatures.size() + " carbonSignatures after message id " + lastId + " in outbound content observer");

            Collection<Sms> results = new ArrayList<Sms>(carbonSignatures.size());

            for (CarbonSignature carbonSignature : carbonSignatures) {
                if (carbonSignature == null) {
                    LOGGER.error("A recent carbon signature was null.");
                    // A null entry ends the run, and messages gathered before it are not
                    // published.
                    return;
                }
                LOGGER.debug("We are potentially discovering: " + carbonSignature);
                CarbonSignature trackedCarbonSignature = CarbonSignatureDataProvider.getCarbonSignatureByMessageId(context, carbonSignature.messageId);
                // Tracked messages are not republished, but last-seen moves past them so the next
                // query leaves them out.
                if (trackedCarbonSignature != null) {
                    LOGGER.info(String.format("This carbonSignature is already tracked: [%s]. Let's ignore it", trackedCarbonSignature));
                    // we're moving along fast... lastSeen needs to be updated.
                    incrementLastSeen(trackedCarbonSignature);
                    continue;
                }
                LOGGER.debug(StringUtil.join("Sending OUTBOUND_SMS intent for: ", carbonSignature, ">>", carbonSignature.body, ". Last seen: ", lastId));

                String nationalFormat;
                try {
                    nationalFormat = formatter.format(carbonSignature.friendHandset);
                } catch (Exception e) {
                    // must absorb this exception. We can't NOT publish sms's.
                    nationalFormat = carbonSignature.friendHandset;
                }

                results.add(createSmsToken(nationalFormat, carbonSignature.body, carbonSignature.messageId, carbonSignature.date));
                incrementLastSeen(carbonSignature);
            }
            if (CollectionUtil.isNullOrEmpty(results)) {
                LOGGER.debug("No local changes. Must not have sent an sms.");
                return;
            }
            observableHelper.notifyObservers(this, results);
            return;
        }
        LOGGER.debug("Found 0 carbonSignatures after message id " + lastId + " in outbound content observer; verifying lastId is correct...");
        verifyLastId(context, lastId);
    }

    /**
     * The query returns only ids after lastId, so a stored id above the newest local outbound id
     * would hide new messages. For example, lastId 120 with a local max of 100 resets to 100. A
     * local id of 0 leaves lastId unchanged.
     */
    private static void verifyLastId(Context context, int lastId) {
        int lastLocalOutboundId =
                CarbonSignatureParameterizedPreparedQuery.getMostRecentOutboundLocalMessageId(context.getContentResolver());
        if (lastLocalOutboundId > 0 && lastId > lastLocalOutboundId) {
            // This should only happen if there is some sort of error
            LOGGER.error(
                    String.format("The lastId (%d) is greater than the actual lastLocalOutboundId (%d)! Resetting lastId to %d.",
                            lastId, lastLocalOutboundId, lastLocalOutboundId));
            setLastSeen(context, lastLocalOutboundId);
        } else {
            LOGGER.debug(
                    String.format("Verified the lastId (%d) wasn't greater than the actual lastLocalOutboundId (%d). ",
                            lastId, lastLocalOutboundId));
        }
    }

    private void incrementLastSeen(CarbonSignature carbonSignature) {
        incrementLastSeen(carbonSignature.messageId);
    }

    /**
     * Never moves the id backwards: a stored 50 with message 48 keeps 50.
     */
    private void incrementLastSeen(int messageId) {
        int lastSeen = CarbonSignatureDataProvider.lastSeenOutboundHelper.getOrQuery(context);
        if (lastSeen < messageId) {
            CarbonSignatureDataProvider.lastSeenOutboundHelper.set(context, messageId);
        }
    }

    private static void setLastSeen(Context context, int lastSeenId) {
        CarbonSignatureDataProvider.lastSeenOutboundHelper.set(context, lastSeenId);
    }

    /**
     * Builds an unread token from the formatted address, the local message id and the message
     * date.
     */
    private static Sms createSmsToken(String friendAddress, String body, int id, long timestamp) {
        DefaultSms token = new DefaultSms();
        token.direction = 0;
        token.setBody(body);
        token.setId(id);
        token.setTimestamp(timestamp);
        token.setAddress(friendAddress);
        token.setRead(false);

        return token;
    }

}
