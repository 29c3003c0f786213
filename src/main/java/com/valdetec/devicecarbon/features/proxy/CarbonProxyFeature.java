package com.valdetec.devicecarbon.features.proxy;

import android.app.Application;
import android.provider.Telephony;

import com.google.android.mms.ContentType;
import com.valdetec.cache.Cache;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.exceptions.DuplicateKeyException;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.mms.MmsProcessRequest;
import com.valdetec.mms.MmsUtil;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.timers.Timer;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;
import com.valdetec.util.LastSeenHelper;
import com.valdetec.util.SerializingUtil;
import com.valdetec.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles "/carbon/proxy" by sending each descriptor as a system SMS or as an MMS. MMS parts are
 * first resolved through the "mms_resolve" delivery queue, and the second subscription finishes
 * the send once that succeeds.
 */
public class CarbonProxyFeature extends Feature<DeviceCarbonConfiguration> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonProxyFeature.class);
    private static final int MAX_SMS_LENGTH = 160;

    // component
    @Inject
    Timer timer;
    @Inject
    Application application;
    @Inject
    @Named("mmsResourceCache")
    Cache<String, InputStream> mmsResourceCache;

    // functional
    LastSeenHelper lastSeenHelper = new LastSeenHelper("OutboundMms");
    Converter<CarbonDescriptor, Mms> converter;

    @Override
    protected void onInit() {
        // Built here rather than at the field because mmsResourceCache is field-injected, so it is
        // still null while field initializers run.
        converter = new MmsCarbonDescriptorConverter(mmsResourceCache);

        subscribe("/carbon/proxy", this);
        subscribe("/success/delivery/send/mms_resolve", sendMmsAfterResolved);
    }

    private Callback sendMmsAfterResolved = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);
            // The payload is the MmsProcessRequest built in sendMmsMessage. Its tag carries the
            // original descriptor through the delivery queue.
            MmsProcessRequest<CarbonDescriptor> token = (MmsProcessRequest<CarbonDescriptor>) SerializingUtil.deserialize(request.getPayload());
            Mms mms = token.getMms();
            CarbonDescriptor carbonDescriptor = token.getTag();

            populateInputStreams(carbonDescriptor, mms);   // This is to link the MMS Resources (in mmsResourceCache) from carbonDescriptor to mms.

            // The draft is written before the signature, the last-seen id and the send, all of
            // which use this same mms.
            MmsUtil.createDraftMms(application.getContentResolver(), mms);

            CarbonSignatureDataProvider.notifyOutboundMms(application, mms, carbonDescriptor.getHandsetKey());

            // We'll last_seen it.
            lastSeenHelper.set(application, mms.getId());

            // now we'll send the MMS.
            MmsUtil.send(application, timer, mms);
        }
    };

    /**
     * Each non-text part takes the stream the resolver cached under its resource name. The entry
     * is then deleted, so each cached stream is handed out once. Every text part, including text
     * resources, is given the descriptor body.
     */
    private void populateInputStreams(CarbonDescriptor carbonDescriptor, Mms mms) {
        for (MmsPart part : mms.getParts()) {
            if (!ContentType.isTextType(part.getContentType())) {
                part.setResource(mmsResourceCache.get(part.getResourceName()));
                mmsResourceCache.delete(part.getResourceName());
            } else {
                part.setResource(new ByteArrayInputStream(carbonDescriptor.getBody().getBytes()));
            }
        }
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        List<CarbonDescriptor> carbonDescriptors = EventDataUtil.getList(CarbonDescriptor.class, eventData);

        if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            LOGGER.warn("The carbonDescriptor list was null! Quitting.");
            return;
        }

        // A DuplicateKeyException skips only that descriptor. Any other exception stops the loop,
        // and the remaining descriptors are not sent.
        for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
            try {
                send(carbonDescriptor);
            } catch (DuplicateKeyException e) {
                LOGGER.error("Tried to send a proxy twice!" + e);
            }
        }
    }

    /**
     * Throws DuplicateKeyException when any signature stored for the same handset key has an equal
     * body. A null signature list counts as nothing sent yet.
     */
    protected void send(CarbonDescriptor carbonDescriptor) throws Exception {

        // 1. dedupe
        List<CarbonSignature> sentCarbonSignatures = CarbonSignatureDataProvider.listByHandsetKey(((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).context, carbonDescriptor.getHandsetKey());

        if (sentCarbonSignatures != null) {
            for (CarbonSignature carbonSignature : sentCarbonSignatures) {
                if (StringUtil.equals(carbonSignature.getBody(), carbonDescriptor.getBody())) {
                    throw new DuplicateKeyException();
                }
            }
        }

        // 2. mark it as done.
        if (!CarbonUtil.isDone(carbonDescriptor)) {
            // DONE is added before either path, so both the MMS receipt and the SMS transmit carry
            // it.
            carbonDescriptor.getCarbonTags().add(CarbonTag.DONE);
        }

        String destAddress = carbonDescriptor.getDestinationHandset();
        String body = carbonDescriptor.getBody();
        boolean isMms = DeviceCarbonUtil.isMmsCarbonDescriptor(carbonDescriptor);
        boolean hasAttachments = !CollectionUtil.isNullOrEmpty(carbonDescriptor.getResources());
        // A null body counts as length 0. A 160-character body stays SMS and a 161-character body
        // goes as MMS.
        boolean isSuperLong = (body == null ? 0 : body.length()) > MAX_SMS_LENGTH;
        // A leading comma marks several recipients. This is only rejected on the SMS path; MMS,
        // attachments or long bodies still go out as MMS.
        boolean isMultipleRecipients = carbonDescriptor.getDestinationHandset() != null && carbonDescriptor.getDestinationHandset().startsWith(",");

        // 3. MMS, attachments or bodies longer than one SMS are sent as MMS.
        if (isMms || hasAttachments || isSuperLong) {
            sendMmsMessage(carbonDescriptor);
        } else if (isMultipleRecipients) {
            throw new RuntimeException("Multiple recipients is not supported yet.");
        } else {
            // record the message in the system's sent box
            injectLocalMessage(destAddress, body);

            // outbound proxies are marked as read.
            if (!CarbonUtil.isRead(carbonDescriptor.getCarbonTags())) {
                LOGGER.debug("The CarbonDescriptor wasn't read, but it's outbound proxy. So we'll mark it as read.");
                carbonDescriptor.getCarbonTags().add(CarbonTag.READ);
            }

            CarbonSignatureDataProvider.enqueue(application, carbonDescriptor);

            parent.publish("/carbon/transmit", carbonDescriptor, Integer.valueOf(1), "proxy_sms");
        }
    }

    /**
     * Failures are logged and swallowed, so the signature enqueue and the transmit still happen if
     * the sent-box insert fails.
     */
    private void injectLocalMessage(String destAddress, String message) {

        try {

            // insert message into the system sent box
            Telephony.Sms.Sent.addMessage(
                    ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).context.getContentResolver(),
                    destAddress,
                    message,
                    null,
                    System.currentTimeMillis());

        } catch (Exception e) {
            LOGGER.error("Exception injecting local message", e);
        }
    }

    /**
     * The receipt is published before conversion, so it goes out even when convert throws
     * DataConversionException. That exception then propagates to notify. Only enqueue failures are
     * logged here.
     */
    private void sendMmsMessage(CarbonDescriptor carbonDescriptor) throws Exception {
        // Notify Valdetec that the Proxy was received and will be transmitted.
        transmitMmsDone(carbonDescriptor);

        // Create the MMS, then enqueue it so its attachments get resolved before sending.
        Mms mms = converter.convert(carbonDescriptor);

        try {
            MmsProcessRequest<CarbonDescriptor> token = new MmsProcessRequest<CarbonDescriptor>(mms, carbonDescriptor);
            publish("/delivery/enqueue", new ReliableDeliveryRequest("mms_resolve", token)); // handled on "/delivery/send/mms_resolve"
        } catch (Exception e) {
            LOGGER.error("==X Failed to proxy the MMS", e);
        }
    }

    private void transmitMmsDone(CarbonDescriptor carbonDescriptor) {
        LOGGER.debug("Sending the Proxy receipt back to Valdetec. " + carbonDescriptor.getBody());
        parent.publish("/carbon/transmit", Arrays.asList(carbonDescriptor), Integer.valueOf(1));
    }
}
