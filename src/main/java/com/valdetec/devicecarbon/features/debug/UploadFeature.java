/*
 * Uploads a file from the app's private storage to a URL in the background, sending the session
 * key and MIME type as query parameters. Subclasses get a stream from getData and pass it to
 * uploadToCloud. That method returns at once and publishes the work as a Runnable on
 * "/work/execute". uploadMediaData then sends the stream through HttpUtil and treats an empty
 * storage key as a failure. Failures are only logged and never reach the caller.
 */
package com.valdetec.devicecarbon.features.debug;

import com.valdetec.api.request.QueryStringBuilder;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract  class UploadFeature<C extends DeviceCarbonConfiguration>  extends Feature<C> implements Callback {

    /**
     * Retry count passed to HttpUtil.uploadStream and quoted in the failure log.
     */
    protected static final int RETRY_COUNT = 3;
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadFeature.class);

    /**
     * A missing file returns null instead of throwing, and uploadToCloud then skips the upload.
     */
    protected InputStream getData(String filename) {

        InputStream inputStream;
        try {
            inputStream = parent.configuration.context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            LOGGER.error("File not found! carbonDebug.log");
            inputStream = null;
        }
        return inputStream;
    }

    protected void uploadToCloud(final String url, final String sessionKey, final String mimeType, final InputStream is){
        if (is == null){
            LOGGER.error("Couldn't upload logs, inputStream was null!");
            return;
        }
        // The upload runs later, on whoever handles "/work/execute", so this method returns before
        // any network work and the stream has to stay open until then.
        publish("/work/execute", new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extraParams = new HashMap<String, Object>(2);
                extraParams.put("session", sessionKey);
                extraParams.put("mimeType", mimeType);

                String storageKey = null;
                try {
                    // Any exception, including the wrapped one thrown by uploadMediaData, ends the
                    // Runnable after logging.
                    storageKey = uploadMediaData(QueryStringBuilder.getUrl(url, extraParams),
                            is);
                } catch (Exception e) {
                    LOGGER.error("Could not upload to the cloud!", e);
                    return;
                }

                LOGGER.debug("Uploaded logs! StorageKey: " + storageKey);
            }

        });
    }

    private static String uploadMediaData(final String uploadUrl, final InputStream data) throws Exception {
        String storageKey = null;
        // A null stream or empty URL returns a null key without making a request.
        if (data == null || StringUtil.isNullOrEmpty(uploadUrl)) {
            return storageKey;
        }

        try {
            LOGGER.debug("Uploading to: " + uploadUrl);
            // HttpUtil handles the retries itself
            storageKey = HttpUtil.uploadStream(
                    data, uploadUrl, RETRY_COUNT, false);
            // An empty key counts as failure: the catch below logs it and rethrows it wrapped.
            if (StringUtil.isNullOrEmpty(storageKey)){
                throw new Exception("Failed to upload, null storageKey");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to upload within "
                    + RETRY_COUNT + " attempts. Aborting.");
            throw new Exception("Failed to upload", e);
        }

        return storageKey;
    }
}
