package com.valdetec.devicecarbon.features.proxy;

import android.app.Application;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.features.capture.MmsReliableDeliverySenderComponent;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.mms.AndroidMmsResolver;
import com.valdetec.mms.MmsPartDataResolver;
import com.valdetec.mms.MmsUploader;
import com.valdetec.mms.NetworkMmsUploader;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.reliabledelivery.NonRetryableRuntimeException;
import com.valdetec.util.Factory;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadMmsResolverReliableDeliverySenderFeature extends MmsReliableDeliverySenderComponent<String> {


    private static final Logger LOGGER = LoggerFactory.getLogger(UploadMmsResolverReliableDeliverySenderFeature.class);
    private static final UriAgent URI_AGENT = new UriAgent("/delivery/send/mms");
    MmsPartDataResolver resolver;

    @Inject
    Application application;

    @Inject
    @Named("mmsUploadStore")
    KeyValueStore<Long, String> processResultCache;


    public UploadMmsResolverReliableDeliverySenderFeature() {
        super(URI_AGENT);
    }

    @Override
    protected void onInit() {
        resolver = new AndroidMmsResolver(application.getContentResolver());
        factory = new UploadRunnableFactory(resolver, new NetworkMmsUploader(
                ((DeviceCarbonConfiguration) ((com.valdetec.framework.Application) parent).configuration).getAccount()));
        subscribe(URI_AGENT, this);
    }

    @Override
    protected void setAlreadyProcessed(MmsPart part, String value) {
        processResultCache.put(part.getPartId(), value);
    }
    @Override
    protected boolean isAlreadyProcessed(MmsPart part) {
        return StringUtil.exists(processResultCache.get(part.getPartId()));
    }

    public static class UploadRunnable extends MmsPartWorkerTask<String> {

        private final MmsPartDataResolver resolver;
        private final MmsUploader uploader;

        private UploadRunnable(MmsPartDataResolver resolver, MmsUploader uploader) {
            this.resolver = resolver;
            this.uploader = uploader;
        }

        @Override
        public String call() throws Exception {
            try {
                if (part.getResource() == null) {
                    part.setResource(resolver.getStream(part));
                }
            } catch (IOException e) {
                LOGGER.error("Failed to get data for part " + part.getPartId(), e);
                throw new NonRetryableRuntimeException(e);
            }

            return uploader.uploadAndReturnUrl(part.getContentType(), part.getResource());
        }
    }

    public static class UploadRunnableFactory implements Factory<MmsPartWorkerTask<String>> {

        private final MmsPartDataResolver resolver;
        private final MmsUploader uploader;

        public UploadRunnableFactory(MmsPartDataResolver resolver, MmsUploader uploader) {
            this.resolver = resolver;
            this.uploader = uploader;
        }

        @Override
        public MmsPartWorkerTask<String> create() {
            return new UploadRunnable(resolver, uploader);
        }

    }
}
