package com.valdetec.devicecarbon.features.capture;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;

import com.valdetec.android.Sms;
import com.valdetec.app.Locale;
import com.valdetec.blacklist.BlacklistManager;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonDescriptorUtil;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.contact.ContactInfo;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.devicecarbon.signatures.SmsWaitingMessage;
import com.valdetec.events.PublishEventObserver;
import com.valdetec.format.Formatter;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.timers.Timer;
import com.valdetec.util.AndroidCollectionUtil;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns received and sent SMS into NOTIFY carbon descriptors, queues a waiting-message signature
 * for each, and publishes the descriptor to "/carbon/transmit".
 */
public class SmsCarbonCaptureFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmsCarbonCaptureFeature.class);

    @Inject
    private Application application;

    @Inject
    private Locale locale;

    @Inject
    private Timer timer;

    private ContentObserver smsObserver;

    @Override
    protected void onInit() {
        // The subscriptions are made before the outbound observer is registered, so sent events
        // that the observer publishes already have a listener.
        subscribe("/android/sms/received", this);
        subscribe("/android/sms/sent", this);

        registerContentObservers();
    }

    @Override
    public void notify(String uri, EventData eventData) {
        // A null or empty list ends the whole call. Null entries inside the list are skipped one
        // by one.
        Collection<Sms> sms = EventDataUtil.getList(Sms.class, eventData);

        if (CollectionUtil.isNullOrEmpty(sms)) {
            LOGGER.warn("Empty request. Quitting.");
            return;
        }

        for (Sms s : sms) {
            if (s == null) {
                LOGGER.warn("Empty sms. Skipping.");
                continue;
            }

            // direction 0 marks an outgoing sms
            boolean outgoing = s.getDirection() == 0;

            // Each sms has its own try, so one failing message is logged and the rest of the batch
            // still runs.
            try {
                process(s, outgoing);
            } catch (Exception e) {
                LOGGER.error("Exception processing, skipping", e);
            }
        }
    }

    private void process(Sms sms, boolean outgoing) {
        LOGGER.debug(String.format("Process %s sms %s", outgoing ? "outbound" : "inbound", sms));
        // Messages that are rejected here produce no descriptor, no signature and no broadcast.
        if (!isCaptureCandidate(sms)) {

            LOGGER.debug("This sms was not a capture candidate: " + sms);

            return;
        }

        // The body is normalized before the handset key is derived, so the key and the descriptor
        // are built from the same text.
        String body = DeviceCarbonUtil.getNormalizedBody(sms.getBody());
        String handsetKey = DeviceCarbonUtil.createSmsHandsetKey(sms.getAddress(), body);

        CarbonDescriptor carbonDescriptor = CarbonDescriptorUtil.createCarbonDescriptor(
                CarbonAction.NOTIFY,
                outgoing ? CarbonTag.OUTGOING : CarbonTag.INCOMING,
                sms.getAddress(),
                body,
                handsetKey,
                ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).getAccount().getSessionKey(),
                sms.getTimestamp()
        );

        // Outgoing messages are always tagged READ. Incoming ones are tagged READ only when the
        // sms itself is marked read.
        if (sms.isRead() || outgoing) {
            carbonDescriptor.getCarbonTags().add(CarbonTag.READ);
        }

        // The waiting-message signature is enqueued before processCarbonDescriptor looks
        // signatures up for this descriptor.
        if (outgoing) {
            onSubscriberToFriendSms(((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).context, sms, handsetKey, body);
        } else {
            onFriendToSubscriberSms(((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).context, body, sms.getAddress(), handsetKey,
                    sms.isRead(), sms.getTimestamp());
        }

        // Tagging, contact lookup and number formatting all finish before publishing, so the
        // transmitted descriptor carries them.
        processCarbonDescriptor(carbonDescriptor);

        parent.publish("/carbon/transmit", carbonDescriptor, 1);
    }

    /**
     * Reconciles the read state of an unread NOTIFY with its tracked signature, then attaches
     * contact info and formats every number in the descriptor.
     */
    private void processCarbonDescriptor(CarbonDescriptor carbonDescriptor) {
        Context context = ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).getContext();
        ContentResolver contentResolver = context.getContentResolver();

        if (carbonDescriptor.getAction() == CarbonAction.NOTIFY && carbonDescriptor.getReadTag() != CarbonTag.READ) {
            List<CarbonSignature> carbonSignatures = CarbonSignatureDataProvider.listByCarbonDescriptor(context, carbonDescriptor);

            // Only the first matching signature is consulted. When no signature matches, the
            // descriptor is left as it was.
            CarbonSignature trackedCarbonSignature = AndroidCollectionUtil.getFirst(carbonSignatures);
            if (trackedCarbonSignature != null) {
                if (!trackedCarbonSignature.isRead()) {
                    CarbonSignature localCarbonSignature = CarbonSignatureDataProvider.getLocalVersion(contentResolver, trackedCarbonSignature);

                    // When the local copy is already read, the tracked signature is marked read
                    // and stored, so later lookups see it as read.
                    if (localCarbonSignature != null && localCarbonSignature.isRead()) {
                        trackedCarbonSignature.read = 1;
                        CarbonSignatureDataProvider.update(contentResolver, trackedCarbonSignature);
                    }
                }

                // A tracked signature that was already read also adds READ, even when the local
                // check above was skipped.
                boolean isRead = trackedCarbonSignature.isRead();
                if (isRead) {
                    carbonDescriptor.getCarbonTags().add(CarbonTag.READ);
                }
            }
        }
        // Contact info must be attached before format runs, so the contact's number gets
        // normalized as well.
        appendContactInfo(carbonDescriptor);

        Formatter<String> normalizer = locale.getRegionCodeFormatter();

        format(normalizer, carbonDescriptor);
    }

    /**
     * If the lookup throws or finds nothing, the descriptor's contacts are left unchanged.
     */
    private void appendContactInfo(CarbonDescriptor carbonDescriptor) {
        String mobileNumber = carbonDescriptor.getFriendHandset();
        ContactInfo contactInfo;

        try {
            contactInfo = ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).getContactInfoProvider().query(mobileNumber);

            if (contactInfo == null) {
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Exception trying to get local contactInfo", e);
            return;
        }

        // The contact's number is replaced with the descriptor's unformatted friend handset.
        // format normalizes it afterwards.
        contactInfo.mobileNumber = carbonDescriptor.getFriendHandset();

        // This replaces any existing contacts with a one-element list.
        carbonDescriptor.setContacts(Arrays.asList(contactInfo));
    }

    /**
     * Registers the outbound sms observer on devices that need manual outbound capture.
     */
    public void registerContentObservers() {

        // The observer is only created on devices that need it. Otherwise smsObserver stays null
        // until onDestroy.
        if (DeviceCarbonUtil.isDeviceRequiresManualOutboundCaptureSync(application)) {

            LOGGER.debug("Registering the Outbound Sms Content Observer");
            Formatter<String> formatter = locale.getRegionCodeFormatter();

            OutboundSmsContentObserver sms = OutboundSmsContentObserver.register(application, timer, formatter);
            // Sms events from the observer are republished on the topic this feature subscribes
            // to, so they come back through notify.
            sms.getEvent().addObserver(new PublishEventObserver<Sms>(parent, "/android/sms/sent"));
            this.smsObserver = sms;
        }
    }

    /**
     * The broadcast intent is sent before the signature is enqueued.
     */
    public static void onFriendToSubscriberSms(Context context, String body, String sourceAddress, String handsetKey, boolean read, long timestamp) {
        sendBroadcastIntent(context, body, sourceAddress);

        CarbonSignatureDataProvider.enqueue(context, new SmsWaitingMessage(body, sourceAddress, handsetKey, 1, read, timestamp));
    }

    private void onSubscriberToFriendSms(Context context, Sms sms, String handsetKey, String body) {
        String address = sms.getAddress();

        LOGGER.debug("processOutboundSms : insert into DB: " + address + " | " + body + " | time :" + System.currentTimeMillis());
        // Outbound signatures are keyed by the sms id and are always stored as read.
        CarbonSignatureDataProvider.enqueue(context, new SmsWaitingMessage(sms.getId(), body, address, handsetKey, 0, true));
    }

    private static void sendBroadcastIntent(Context context, String body, String sourceAddress) {
        DeviceCarbonUtil.sendBroadcastIntent(context, body, sourceAddress, "com.valdetec.carbon.SMS_RECEIVED");
    }

    /**
     * The null and empty-body checks come first, so the later checks only ever see a non-empty
     * body.
     */
    private boolean isCaptureCandidate(Sms sms) {
        if (sms == null) {
            return false;
        }

        if (StringUtil.isNullOrEmpty(sms.getBody())) {
            return false;
        }

        if (DeviceCarbonUtil.isDotCommand(sms.getBody())) {
            return false;
        }

        if (BlacklistManager.isBlacklisted(sms.getAddress())) {
            return false;
        }

        if (StringUtil.equals(sms.getMimeType(), "binary")) {
            return false;
        }

        if (DeviceCarbonUtil.isControlMessage(sms.getBody())) {
            return false;
        }

        return true;
    }

    /**
     * Each number is formatted on its own. A formatter exception leaves that value as it was, and
     * null or empty handsets are skipped.
     */
    public static void format(Formatter<String> normalizer, CarbonDescriptor carbonDescriptor) {
        String friendHandset = carbonDescriptor.getFriendHandset();
        if (!StringUtil.isNullOrEmpty(friendHandset)) {
            try {
                carbonDescriptor.setFriendHandset(normalizer.format(friendHandset));
            } catch (Exception e) {
                // do nothing
            }
        }

        String sourceHandset = carbonDescriptor.getSourceHandset();
        if (!StringUtil.isNullOrEmpty(sourceHandset)) {
            try {
                carbonDescriptor.setSourceHandset(normalizer.format(sourceHandset));
            } catch (Exception e) {
                // do nothing
            }
        }

        String destinationHandset = carbonDescriptor.getDestinationHandset();
        if (!StringUtil.isNullOrEmpty(destinationHandset)) {
            try {
                carbonDescriptor.setDestinationHandset(normalizer.format(destinationHandset));
            } catch (Exception e) {
                // do nothing
            }
        }

        String subscriberHandset = carbonDescriptor.getSubscriberHandset();
        if (!StringUtil.isNullOrEmpty(subscriberHandset)) {
            try {
                carbonDescriptor.setSubscriberHandset(normalizer.format(subscriberHandset));
            } catch (Exception e) {
                // do nothing
            }
        }

        // Contact numbers get no emptiness check. Any exception from the formatter leaves the
        // contact's number unchanged.
        if (CollectionUtil.exists(carbonDescriptor.getContacts())) {
            for (ContactInfo contactInfo : carbonDescriptor.getContacts()) {
                try {
                    contactInfo.mobileNumber = normalizer.format(contactInfo.mobileNumber);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        AndroidUtil.unregisterObserver(application, smsObserver);
    }
}
