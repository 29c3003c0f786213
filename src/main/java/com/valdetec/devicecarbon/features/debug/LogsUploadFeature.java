package com.valdetec.devicecarbon.features.debug;

import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.util.StringUtil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On "/carbon/logs", uploads two log files one after the other and then requests a status upload.
 */
public class LogsUploadFeature extends UploadFeature<DeviceCarbonConfiguration> implements Callback {

    private static final String LOGS_MIME_TYPE = "text/logs";

    private static final Logger LOGGER = LoggerFactory.getLogger(LogsUploadFeature.class);
    private static final String ROOT_URL = ApiConnectionConfiguration.API_HOST + "/logs/save";

    @Override
    protected void onInit() {
        subscribe("/carbon/logs", this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        String sessionKey = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey();

        // An empty session key is replaced by a fixed string, so the upload is still attempted
        // without an account session.
        if (StringUtil.isNullOrEmpty(sessionKey)) {
            sessionKey = "SESSION_KEY_PLACEHOLDER";
        }

        // Each file has its own try, so a failed first upload does not prevent the second.
        try {
            InputStream is = getData("carbonDebug.log");
            uploadToCloud(ROOT_URL, sessionKey, LOGS_MIME_TYPE, is);
        } catch (Exception e) {
            LOGGER.error("Couldn't upload carbon logs! " + e);
        }

        try {
            InputStream is = getData("signalServerDebug.log");
            uploadToCloud(ROOT_URL, sessionKey, LOGS_MIME_TYPE, is);
        } catch (Exception e) {
            LOGGER.error("Couldn't upload signal server logs! " + e);
        }

        // The status request is published even when both uploads fail.
        publish("/carbon/status");
    }

}
