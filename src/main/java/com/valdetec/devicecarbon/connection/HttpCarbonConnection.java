package com.valdetec.devicecarbon.connection;

import android.content.Context;

import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonSerializer;
import com.valdetec.carbon.transport.xml.XmlCarbonSerializer;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCarbonConnection implements CarbonConnection {

    private static final String MIME_TYPE = "carbon.2/base64";
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpCarbonConnection.class);
    private static final String URL = ApiConnectionConfiguration.API_HOST + "/carbon/event/receive";

    final String sessionKey;
    final Context context;
    final CarbonSerializer carbonSerializer;

    public HttpCarbonConnection(Context context, String sessionKey) {
        this(context, sessionKey, new XmlCarbonSerializer());
    }

    public HttpCarbonConnection(Context context, String sessionKey, CarbonSerializer carbonSerializer) {
        this.carbonSerializer = carbonSerializer;
        this.context = context;
        this.sessionKey = sessionKey;
    }


    @Override
    public void send(Collection<CarbonDescriptor> carbonDescriptors) throws Exception {
        LOGGER.debug("Sending " + carbonDescriptors.size() + " descriptors via HTTP");

        if (CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            throw new Exception("Failed to send Carbon Descriptor: Empty Carbon Descriptor List");
        }

        if (!AndroidUtil.isNetworkAvailable(context)) {
            throw new Exception("No internet available, cannot transmit over HTTP");
        }

        List<String> xmls = carbonSerializer.serialize(carbonDescriptors);
        String xml = CollectionUtil.first(xmls);

        if (xmls.size() > 1) {
            throw new IllegalArgumentException("This should never happen");
        }

        if (CollectionUtil.isNullOrEmpty(xmls)) {
            throw new IllegalArgumentException("Failed to send Carbon Descriptor: Failed to serialize the Carbon Descriptor");
        }

        if (StringUtil.isNullOrEmpty(xml)) {
            throw new IllegalArgumentException("=={ Empty serialized carbon descriptor");
        }

        if (StringUtil.isNullOrEmpty(sessionKey)) {
            throw new IllegalStateException("The sessionKey must be populated");
        }

        Map<String, Object> params = new HashMap<String, Object>(2);

        LOGGER.debug("Making post to " + URL);

        params.put("session", sessionKey);
        params.put("payload", xml);
        params.put("mimeType", MIME_TYPE);

        String result = HttpUtil.postMultipartEncodedPayload(URL, params);

        LOGGER.debug("SENT! " + carbonDescriptors.size() + " descriptors via HTTP");
        LOGGER.debug("Result: " + result);
    }

}
