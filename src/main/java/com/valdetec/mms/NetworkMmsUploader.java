package com.valdetec.mms;

import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.api.request.QueryStringBuilder;
import com.valdetec.app.Account;
import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads MMS parts over the network.
 */
public class NetworkMmsUploader implements MmsUploader {

    /**
     * Attempt limit passed to HttpUtil.uploadStream and quoted in the failure log.
     */
    private static final int RETRY_COUNT = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkMmsUploader.class);

    private static final String ROOT_URL = ApiConnectionConfiguration.API_HOST + "/mms/save";

    private final Account account;

    public NetworkMmsUploader(Account account) {
        this.account = account;
    }

    @Override
    public String uploadAndReturnUrl(String contentType, InputStream stream) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("session", account.getSessionKey());
        map.put("mimeType", contentType);

        // Adds the session key and MIME type to ROOT_URL as the "session" and "mimeType" query
        // parameters.
        String uri = QueryStringBuilder.getUrl(ROOT_URL, map);

        return uploadMediaData(uri, stream);
    }

    /**
     * Returns null without uploading when the data is null or the URL is empty. An empty response
     * counts as a failure. Every failure is logged and rethrown wrapped as "Failed to upload".
     */
    protected static String uploadMediaData(String uploadUrl, InputStream data) throws Exception {
        String result = null;
        if (data != null && !StringUtil.isNullOrEmpty(uploadUrl)) {
            try {
                result = HttpUtil.uploadStream(data, uploadUrl, RETRY_COUNT);
                if (StringUtil.isNullOrEmpty(result)) {
                    // Thrown inside the try, so it is logged and wrapped the same way as transport
                    // errors.
                    throw new Exception("Failed to upload, null url");
                }
            } catch (Exception e) {
                LOGGER.error("Failed to upload within " + RETRY_COUNT + " attempts. Aborting.");
                throw new Exception("Failed to upload", e);
            }
        }
        return result;
    }
}
