/*
 * Builds a descriptor for one message from its action, direction, friend number, body, key,
 * session and numeric timestamp. It places the friend as source or destination according to
 * direction.
 */
package com.valdetec.carbon;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonDescriptorUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonDescriptorUtil.class);

    /**
     * Creates a new CarbonDescriptor and populates it with the data provided by the parameters.
     * 
     * @return newly created {@link CarbonDescriptor} object.
     */
    public static CarbonDescriptor createCarbonDescriptor(CarbonAction action, CarbonTag direction, String friend,
            String body, String handsetKey, String subscriberSession, long timestamp) {
        CarbonDescriptor carbonDescriptor = new CarbonDescriptor(action, Arrays.asList(direction));
        carbonDescriptor.setBody(body);
        carbonDescriptor.setFriendHandset(friend);

        // Direction comes from getDirection, so any direction other than INCOMING, null included,
        // counts as outgoing: the friend becomes the destination and the source stays null.
        if (CarbonUtil.isOutgoing(carbonDescriptor)) {
            carbonDescriptor.setSourceHandset(null);
            carbonDescriptor.setDestinationHandset(carbonDescriptor.getFriendHandset());
        } else {
            carbonDescriptor.setSourceHandset(carbonDescriptor.getFriendHandset());
            carbonDescriptor.setDestinationHandset(null);
        }

        carbonDescriptor.setHandsetKey(handsetKey);
        carbonDescriptor.setSubscriberSession(subscriberSession);
        carbonDescriptor.setTimestamp(String.valueOf(timestamp));

        return carbonDescriptor;
    }

}
