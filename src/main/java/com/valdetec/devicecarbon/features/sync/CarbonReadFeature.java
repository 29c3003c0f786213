package com.valdetec.devicecarbon.features.sync;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.Constants;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.CollectionUtil;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature that listens on "/carbon/read" and, for each descriptor in the event, marks every
 * matching tracked signature read in the tracked database and the matching message read in the
 * device's SMS or MMS table.
 */
public class CarbonReadFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final int READ_THREAD = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonReadFeature.class);

    @Inject
    Application application;

    @Override
    protected void onInit() {
        subscribe("/carbon/read", this);
    }

    /**
     * We received a read carbon notification! Set to read!
     */
    @Override
    public void notify(String channel, EventData data) throws Exception {

        // A missing or empty list ends the whole event with an error log; null descriptors inside
        // the list are skipped one at a time.
        List<CarbonDescriptor> carbonDescriptors = EventDataUtil.getList(CarbonDescriptor.class, data);

        if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            LOGGER.error("The carbonDescriptors were not found in " + data);
            return;
        }

        for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {

            if (carbonDescriptor == null) {
                continue;
            }

            // One descriptor can match several tracked signatures, and each of them is marked and
            // written separately.
            List<CarbonSignature> carbonSignatures = findBestMatch(carbonDescriptor);

            if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
                LOGGER.error("Noticed no carbonSignatures for descriptor: " + carbonDescriptor);
                continue;
            }

            for (CarbonSignature carbonSignature : carbonSignatures) {

                if (carbonSignature == null) {
                    continue;
                }

                //mark it as read
                carbonSignature.read = 1;

                //Update our list
                LOGGER.debug("Updating tracked database...");
                // The tracked row is written before the local message, so it is marked read even
                // when the local update then matches no row.
                CarbonSignatureDataProvider.update(application.getContentResolver(), carbonSignature);

                // The MMS update runs on the calling thread and its row count is dropped; the SMS
                // update is handed to the broker as background work.
                if (carbonSignature.isMms()) {

                    LOGGER.debug("Updating mms local database...");
                    //Mark it mms as read
                    markMmsAsRead(application, carbonSignature);
                } else {

                    LOGGER.debug("Updating sms local database...");
                    //mark it as read
                    markSmsAsRead(parent, application, carbonSignature.messageId);
                }
            }
        }
    }

    private List<CarbonSignature> findBestMatch(CarbonDescriptor carbonDescriptor) {
        LOGGER.debug("Finding best match...");

        // The context comes from the parent application's configuration, not from the injected
        // Application.
        List<CarbonSignature> carbonSignatures = CarbonSignatureDataProvider.listByCarbonDescriptor(((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).context, carbonDescriptor);

        // Returns null rather than an empty list when nothing matches; notify treats both the same
        // way.
        if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
            LOGGER.debug("No matches found");
            carbonSignatures = null;
        } else {

            for (CarbonSignature carbonSignature : carbonSignatures) {

            }

            LOGGER.debug("Found match");
        }

        return carbonSignatures;
    }

    private static int markMmsAsRead(Context context, CarbonSignature carbonSignature) {
        return markMmsAsRead(context, carbonSignature.messageId);
    }

    private static int markMmsAsRead(Context context, int msg_id) {

        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.READ, 1);

        LOGGER.debug("Marking local MMS as read, msg_id: " + msg_id);

        // The bound "_id" argument limits the update to at most the one MMS row with that id.
        return context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(msg_id)});
    }

    /**
     * Mark a single local SMS as read.
     *
     * @param broker  Broker used to run the update in the background
     * @param context Context used to reach the SMS database
     * @param id      Id of the local SMS
     * @return Number of rows updated so far
     */
    public static int markSmsAsRead(Broker broker, final Context context, final long id) {
        // Capacity 1 is only a sizing hint; on a Flip handset a second "seen" key is added as
        // well.
        final ContentValues values = new ContentValues(1);
        values.put("read", 1);

        Constants.Handset currentHandset = DeviceCarbonUtil.getCurrentHandset(context);
        if (currentHandset.equals(Constants.Handset.Flip)) {
            values.put("seen", 1);
        }

        // The id is appended to the SMS content URI, for example id 42 gives ".../sms/42", so no
        // selection is needed.
        final Uri smsUri = Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, String.valueOf(id));

        // A one-element array lets the anonymous Runnable write the row count back, because
        // captured locals must be effectively final.
        final int[] result = {0};

        /**
         * Run the update of the message as a background task
         */
        broker.publish("/work/execute", new Runnable() {
            @Override
            public void run() {

                try {
                    LOGGER.debug("Marking local SMS as read, msg_id: " + id);

                    result[0] = context.getContentResolver().update(smsUri, values, null, null);

                    if (result[0] == 0) {
                        LOGGER.debug("Seems like we couldnt update this msg as read " + id);
                    } else {
                        LOGGER.debug("We marked " + result[0] + " messages read.");
                    }
                } catch (Exception e) {

                    // The exception is logged as an error and is not rethrown; result[0]
                    // keeps whatever value it already held.
                    LOGGER.error("Unable to mark message with id" + id + " as read! returned code: " + result[0], e);
                }
            }
        });

        return result[0];
    }
}
