package com.valdetec.devicecarbon.features.sync;

import android.app.Application;

import com.valdetec.app.Locale;
import com.valdetec.blacklist.BlacklistManager;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.devicecarbon.signatures.queries.FullLocalSmsParameterizedCursorProvider;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.CarbonSignatureCarbonDescriptorConverter;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PreferencesUtil;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the device messages, tracks them and transmits them for carbon sync.
 */
public class InitialImportMessageSyncFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    public static final String INITIAL_SYNC_EXECUTOR = "initial-sync";

    private static final Logger LOGGER = LoggerFactory.getLogger(InitialImportMessageSyncFeature.class);

    private static final Converter<CarbonSignature, CarbonDescriptor> CONVERTER = new CarbonSignatureCarbonDescriptorConverter(CarbonAction.SYNC);

    @Inject
    private Application application;

    @Inject
    private Locale locale;

    @Inject
    @Named("preferences")
    KeyValueStore<SignalServicePreferences, String> preferences;

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Override
    protected void onInit() {
        subscribe("/app/started", this);
        subscribe("/signals/authenticated", this);
    }

    public void notify(String uri, EventData eventData) throws Exception {
        if (!shouldMessageSync()) {
            return;
        }

        // Send work to executor
        publish("/work/execute", new Runnable() {
            // Rebuilds tracking from scratch: it removes all stored signatures, then reads pages
            // of 1000 until a page is null or empty.
            public void run() {
                int offset = 0;
                // The raw device message count, used only in the final log line.
                long totalMessages = getMessageCount();
                int foundMessages = 0;
                int trackedMessages = 0;

                CarbonSignatureDataProvider.removeAll(parent.configuration.context);

                Collection<CarbonSignature> carbonSignatures = getCarbonSignaturesForTransmission(1000, offset);

                if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
                    LOGGER.warn("No messages found to import!");
                }

                while (carbonSignatures != null && CollectionUtil.exists(carbonSignatures)) {
                    LOGGER.error(offset + " sync: carbonSig count: " + carbonSignatures.size());

                    try {
                        Collection<CarbonDescriptor> carbonDescriptors = convertToCarbonDescriptors(carbonSignatures);

                        // foundMessages counts signatures left after blacklist filtering, while
                        // trackedMessages counts only those that converted. For example, a page of
                        // 1000 with 3 blacklisted and 2 failed conversions adds 997 and 995.
                        foundMessages = foundMessages + carbonSignatures.size();
                        trackedMessages = trackedMessages + carbonDescriptors.size();

                        // Every filtered signature is tracked, including ones whose conversion
                        // failed.
                        trackCarbonSignatures(carbonSignatures);
                        publish("/carbon/transmit", carbonDescriptors, 4);

                        // The offset counts raw provider rows, so rows dropped by the blacklist
                        // filter do not shift later pages.
                        offset = offset + 1000;
                        carbonSignatures = getCarbonSignaturesForTransmission(1000, offset);
                    } catch (Exception e) {
                        LOGGER.error("Exception while importing messages: " + e);
                    }
                }

                // Messages are marked synced even when nothing was found, so later events skip the
                // import.
                stopMessageSyncSpinner();
                LOGGER.debug(String.format("Total messages: %s, Tracked messages: %s, Found messages: %s", totalMessages, trackedMessages, foundMessages));
            }
        });
    }

    private Collection<CarbonSignature> getCarbonSignaturesForTransmission(int amount, int offset) {
        return formatAndFilter(CarbonSignatureDataProvider.listCarbonSignatures(application, amount, offset));
    }

    private void stopMessageSyncSpinner() {
        setMessageSynced(true);
        publish("/carbon/message/synced"); // publish event
    }

    /**
     * Synchronized on the feature instance. A failed insert is logged and the remaining signatures
     * are still inserted.
     */
    private synchronized void trackCarbonSignatures(Collection<CarbonSignature> carbonSignatures) {
        for (CarbonSignature carbonSignature : carbonSignatures) {
            try {
                CarbonSignatureDataProvider.insert(application.getContentResolver(), carbonSignature);
            } catch (Exception e) {
                LOGGER.error("Exception: Could not track carbonSignature! " + e.toString());
            }
        }
    }

    /**
     * A signature that fails conversion is left out, so the result can be shorter than the input.
     */
    private Collection<CarbonDescriptor> convertToCarbonDescriptors(Collection<CarbonSignature> carbonSignatures) {
        Collection<CarbonDescriptor> carbonDescriptors = new LinkedList<CarbonDescriptor>();

        for (CarbonSignature carbonSignature : carbonSignatures) {
            try {
                carbonDescriptors.add(createCarbonDescriptor(carbonSignature));
            } catch (Exception e) {
                LOGGER.error("Got exception creating carbonDescriptor", e);
            }
        }

        return carbonDescriptors;
    }

    private CarbonDescriptor createCarbonDescriptor(CarbonSignature carbonSignature) throws Exception {
        CarbonDescriptor carbonDescriptor = CONVERTER.convert(carbonSignature);
        DeviceCarbonUtil.toE164Format(locale.getRegionCodeFormatter(), carbonDescriptor);
        return carbonDescriptor;
    }

    /**
     * The checks run in this order and stop at the first false, so the not-connected warning is
     * logged only when a session key exists.
     */
    protected boolean shouldMessageSync() {
        return hasSessionKey() && isConnectedToSignalServer() && !hasAlreadyMessageSynced();
    }

    private boolean hasSessionKey() {
        return !StringUtil.isNullOrEmpty(settings.get("sessionKey"));
    }

    private boolean isConnectedToSignalServer() {
        boolean subscribed = StringUtil.exists(preferences.get(SignalServicePreferences.SUBSCRIBED_CLIENT_ID));
        if (!subscribed) {
            LOGGER.warn("Not importing messages yet; not connected and authenticated to signal server.");
        }

        return subscribed;
    }

    protected void setMessageSynced(boolean value) {
        settings.put("messagesSynced", String.valueOf(value));
    }

    protected boolean hasAlreadyMessageSynced() {
        return PreferencesUtil.getBoolean(settings, "messagesSynced");
    }

    /**
     * Null input gives null. Otherwise it returns a new list of the non-blacklisted signatures,
     * each one changed in place.
     */
    private Collection<CarbonSignature> formatAndFilter(List<CarbonSignature> carbonSignatures) {
        List<CarbonSignature> result = new LinkedList<CarbonSignature>();

        if (carbonSignatures == null) {
            return null;
        } else {
            for (CarbonSignature carbonSignature : carbonSignatures) {
                // The handset key is built from the friend handset and body before toE164Format is
                // applied to the signature.
                carbonSignature.setHandsetKey(DeviceCarbonUtil.createSmsHandsetKey(carbonSignature.getFriendHandset(), carbonSignature.getBody()));
                DeviceCarbonUtil.toE164Format(locale.getRegionCodeFormatter(), carbonSignature);

                // The blacklist check sees the signature after formatting.
                if (!BlacklistManager.isBlacklisted(carbonSignature)) { // Check whether or not this message has been blacklisted
                    result.add(carbonSignature);

                }
            }
        }

        return result;
    }

    private long getMessageCount() {
        return FullLocalSmsParameterizedCursorProvider
                .getInstance()
                .getTotalMessageCount(application.getContentResolver());
    }
}
