package com.valdetec.util;

import android.content.Intent;

import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableDeliveryUtil {
    @SuppressWarnings("unused")
	private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryUtil.class);

    public static final String RELIABLE_DELIVERY_REQUEST = "RELIABLE_DELIVERY_REQUEST";

    public static final String RELIABLE_DELIVERY_REQUEST_ID = "RELIABLE_DELIVERY_REQUEST_ID";

    private static final Logger logger = LoggerFactory.getLogger(ReliableDeliveryUtil.class);

    /**
     * Returns null when the extra is absent or holds another type; a null intent throws instead.
     */
    public static ReliableDeliveryRequest extractRequestFromIntent(Intent intent) {
        ReliableDeliveryRequest request = null;

        try {
            request = (ReliableDeliveryRequest) intent.getSerializableExtra(RELIABLE_DELIVERY_REQUEST);
        } catch (ClassCastException ex) {
            logger.error(
                    "Did not find an expected ReliableDeliveryRequest", ex);
        }

        return request;
    }


}
