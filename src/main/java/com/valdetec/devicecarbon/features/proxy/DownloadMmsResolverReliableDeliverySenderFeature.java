package com.valdetec.devicecarbon.features.proxy;

import com.valdetec.cache.Cache;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.features.capture.MmsReliableDeliverySenderComponent;
import com.valdetec.framework.Application;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.mms.MmsPartDataResolver;
import com.valdetec.mms.NetworkMmsDownloader;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.util.Factory;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Handles "/delivery/send/mms_resolve": downloads MMS parts into the mmsResourceCache.
 */
public class DownloadMmsResolverReliableDeliverySenderFeature extends MmsReliableDeliverySenderComponent<InputStream> {

    @Inject
    @Named("mmsResourceCache")
    Cache<String, InputStream> mmsResourceCache;

    public DownloadMmsResolverReliableDeliverySenderFeature() {
        super(new UriAgent("/delivery/send/mms_resolve"));
    }

    @Override
    protected void onInit() {
        // Created in onInit because the parent configuration, whose account the downloader uses,
        // is reachable only from here.
        factory = new DownloadRunnableFactory(new NetworkMmsDownloader(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()));
        subscribe(URI_AGENT, this);
    }

    /**
     * Stores the downloaded stream under the part's resource name. For image parts this is the URL
     * set by getImagePart. CarbonProxyFeature.populateInputStreams takes the stream from there and
     * deletes it.
     */
    @Override
    protected void setAlreadyProcessed(MmsPart part, InputStream resource) {
        mmsResourceCache.put(part.getResourceName(), resource);
    }

    /**
     * A part counts as processed once a stream is cached under its resource name.
     */
    @Override
    protected boolean isAlreadyProcessed(MmsPart part) {
        return mmsResourceCache.exists(part.getResourceName());
    }

    public static class DownloadRunnableFactory implements Factory<MmsPartWorkerTask<InputStream>> {

        private final MmsPartDataResolver resolver;

        public DownloadRunnableFactory(MmsPartDataResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public MmsPartWorkerTask<InputStream> create() {
            return new DownloadRunnable(resolver);
        }

    }

    public static class DownloadRunnable extends MmsPartWorkerTask<InputStream> {

        private final MmsPartDataResolver resolver;

        public DownloadRunnable(MmsPartDataResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public InputStream call() throws Exception {
            return resolver.getStream(part);
        }

    }
}
