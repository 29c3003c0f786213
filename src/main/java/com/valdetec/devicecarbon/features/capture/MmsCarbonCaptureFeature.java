package com.valdetec.devicecarbon.features.capture;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;

import com.valdetec.app.Locale;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.events.PublishEventObserver;
import com.valdetec.format.Formatter;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.mms.MmsPartDataResolver;
import com.valdetec.mms.MmsProcessRequest;
import com.valdetec.mms.MmsUtil;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.timers.Timer;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.SerializingUtil;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capture happens in two phases. A received or sent MMS is queued for reliable delivery, and only
 * after that delivery succeeds is the descriptor built and transmitted.
 */
public class MmsCarbonCaptureFeature extends Feature<DeviceCarbonConfiguration> {
    @Inject
    @Named("mmsUploadStore")
    KeyValueStore<Long, String> partIdToUrlStore;
    private static final Logger LOGGER = LoggerFactory.getLogger(MmsCarbonCaptureFeature.class);
    @Inject
    private Application application;
    @Inject
    private Locale locale;
    @Inject
    private Timer timer;
    @Inject
    MmsPartDataResolver mmsPartDataResolver;
    private Converter<Mms, CarbonDescriptor> converter = CarbonDescriptorMmsConverter.getInstance();
    private ContentObserver mmsObserver;
    @Inject
    ContentResolver contentResolver;

    private Callback uploadMmsPartsToCloudViaReliableDelivery = new Callback() {
        @Override
        public void notify(String s, EventData eventData) throws Exception {
            Collection<Mms> payload = EventDataUtil.getList(Mms.class, eventData);

            if (CollectionUtil.isNullOrEmpty(payload)) {
                LOGGER.error("No payload to copy to the cloud!");
            } else {
                ReliableDeliveryRequest request;
                for (Mms mms : payload) {
                    // One delivery request per MMS. The payload is later deserialized in
                    // captureMmsToCloud.
                    request = new ReliableDeliveryRequest("mms", new MmsProcessRequest(mms, null));
                    // The MMS's input streams are closed once it is wrapped in the request.
                    MmsUtil.closeAllInputStreams(mms);
                    publish("/delivery/enqueue", request);
                }
            }
        }
    };

    private Callback captureMmsToCloud = new Callback() {
        @Override
        public void notify(String s, EventData eventData) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);

            // The payload must deserialize to an MmsProcessRequest, or the cast throws.
            MmsProcessRequest deliveryRequest = (MmsProcessRequest) SerializingUtil.deserialize(request.getPayload());

            final CarbonDescriptor carbonDescriptor = createCarbonDescriptor(deliveryRequest.getMms());

            final int id = deliveryRequest.getMms().getId();

            capture(id, carbonDescriptor);
        }
    };

    @Override
    protected void onInit() {
        // Received and sent MMS share the same upload path.
        subscribe("/android/mms/received", uploadMmsPartsToCloudViaReliableDelivery);
        subscribe("/android/mms/sent", uploadMmsPartsToCloudViaReliableDelivery);
        subscribe("/success/delivery/send/mms", captureMmsToCloud);
        registerContentObservers();
    }

    private CarbonDescriptor createCarbonDescriptor(Mms mms) throws Exception {
        CarbonDescriptor carbonDescriptor = converter.convert(mms);

        appendParts(carbonDescriptor, mms);
        // Attaches the current account's session key to the descriptor.
        carbonDescriptor.setSubscriberSession(getSessionKey());

        return carbonDescriptor;
    }

    private void capture(int id, CarbonDescriptor carbonDescriptor) {
        // The signature provider is notified before the descriptor is published for transmission.
        CarbonSignatureDataProvider.notifyMms(application, carbonDescriptor, id);

        LOGGER.debug("==> Copying MMS to the cloud..." + carbonDescriptor.getDirection());

        this.parent.publish("/carbon/transmit", carbonDescriptor, Integer.valueOf(1));
    }

    /**
     * Append MmsParts as resources to the CarbonDescriptor.
     *
     * @param descriptor CarbonDescriptor
     * @param mms Complete Mms object.
     * @return CarbonDescriptor instance.
     * @throws IOException
     */
    protected CarbonDescriptor appendParts(CarbonDescriptor descriptor, Mms mms) throws IOException {
        //check for appropriate parts
        if (CollectionUtil.isNullOrEmpty(mms.getParts())) {
            LOGGER.warn("=={ No parts available in the MMS!");
        } else {
            LOGGER.debug("==> building resources from part. Expect " + mms.getParts().size());
            List<MmsResource> ret = new ArrayList<MmsResource>();

            StringBuilder sbBody = new StringBuilder();
            for (MmsPart part : mms.getParts()) {
                // Parts whose data cannot be resolved are skipped entirely.
                if (resolveAndGetResourceStream(part) != null) {
                    MmsResource res = new MmsResource();
                    res.setName(part.getResourceName());
                    res.setType(part.getContentType());

                    //if smil, set visibility off so we don't display
                    if ("application/smil".equals(res.getType())) {
                        res.setVisible(false);
                        try {
                            // The SMIL text becomes the resource value, while the resource stays
                            // hidden.
                            res.setValue(MmsUtil.getString(part.getResource()));
                        } catch (IOException ex) {
                            LOGGER.error("failed to get smil from part", ex);
                        }
                    } else if ("text/plain".equals(part.getContentType())) {
                        res.setVisible(true);
                        try {
                            // Text parts are joined with spaces. For example, "Hi" and "there"
                            // become "Hi there ", which is trimmed below. Text resources get no
                            // value of their own.
                            String str = MmsUtil.getString(part);
                            sbBody.append(str).append(" ");
                        } catch (IOException e) {
                            LOGGER.error("Failed to pull text from part", e);
                        }
                    } else {
                        res.setVisible(true);
                        // The stored URL is read once and then removed. Building a descriptor for
                        // the same part again gives a null value.
                        String cloudUrl = partIdToUrlStore.get(part.getPartId());
                        partIdToUrlStore.remove(part.getPartId());
                        res.setValue(cloudUrl);
                    }
                    ret.add(res);
                }
            }

            String body = sbBody.toString();
            if (!StringUtil.isNullOrEmpty(body) && body.endsWith(" ")) {
                // trim also removes leading whitespace from the first text part.
                body = body.trim();
            }

            // Set even when empty, so an MMS without text gets an empty body, not null.
            descriptor.setBody(body);

            // Resources are left unset rather than set to an empty list.
            if (!CollectionUtil.isNullOrEmpty(ret)) {
                descriptor.setResources(ret);
            } else {
                LOGGER.warn("=={ resources null or empty");
            }
        }
        return descriptor;
    }

    private InputStream resolveAndGetResourceStream(MmsPart part) throws IOException {
        if (part == null) {
            throw new NullPointerException("part");
        }
        // A stream already on the part is reused. Otherwise the data is read from the content
        // resolver and kept on the part.
        if (part.getResource() != null) {
            return part.getResource();
        }
        part.setResource(MmsUtil.getPartData(contentResolver, part.getContentType(), part.getPartId()));
        return part.getResource();
    }

    private void registerContentObservers() {
        // The observer is only registered on devices that need manual outbound capture. Otherwise
        // mmsObserver stays null.
        if (DeviceCarbonUtil.isDeviceRequiresManualOutboundCaptureSync(application)) {
            LOGGER.debug("Registering the Mms Content Observer");
            {
                //sent items mms
                Formatter<String> formatter = locale.getRegionCodeFormatter();

                OutboundMmsContentObserver observer = OutboundMmsContentObserver.register(application, timer, formatter);
                // Sent MMS found by the observer are published on /android/mms/sent, which feeds
                // the upload callback above.
                observer.getEvent().addObserver(new PublishEventObserver<Mms>(parent, "/android/mms/sent"));
                mmsObserver = observer;
            }
        }
    }

    @Override
    protected void onDestroy() {
        AndroidUtil.unregisterObserver(application, mmsObserver);

    }

    private String getSessionKey() {
        return ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).getAccount()
                .getSessionKey();
    }
}
