package com.valdetec.sync.compare;

import com.valdetec.dto.Message;
import com.valdetec.util.Comparator;
import com.valdetec.util.StringUtil;

/**
 * A custom comparison algorithm:
 * it checks the owner's mobile number and the trimmed message bodies (variant of body algorithm).
 *
 */
public class ZoBodyMessageComparator implements Comparator<Message> {
    /**
     * Key that MessageComparatorLocatorImpl maps to the instance it was given.
     */
    public static final String KEY = "ZO";

    /**
     * Constructor.
     * Mobile number is used as parameter on comparision, because
     * the SMS ref is received from cloud, so it has mobile number.
     *
     * It should be our own number, the one with which we sync to cloud
     */
    public ZoBodyMessageComparator(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public boolean equals(Message local, Message cloud) {
        //check for the most obvious cases
        if (local == cloud) {
            return true;
        }

        if (local == null || cloud == null) {
            return false;
        }

        if (local.equals(cloud)) {
            return true;
        }

        // A cloud message whose type starts with "SY" never matches here, even with an equal body.
        if (StringUtil.startsWith(cloud.getMessageType(), "SY")) {
            return false;
        }

        // validate the user
        if (!StringUtil.equalsIgnoreCase(cloud.getMobileNumber(), this.mobileNumber)) {
            return false;
        }

        // check the body contents
         String localReducedBody = local.getBody();
         String enlargedBody = cloud.getBody();

        // A null cloud body counts as empty; a null local body stays null and is compared as is.
        if (enlargedBody == null) {
            enlargedBody = "";
        }
        if (localReducedBody != null) {
            localReducedBody = localReducedBody.trim();
        }
        // Ends are trimmed on both sides, so "hi " matches " HI".
        enlargedBody = enlargedBody.trim();
        if (!StringUtil.equalsIgnoreCase(localReducedBody, enlargedBody)) {
            return false;
        }
        return true;
    }

    public String mobileNumber;
}
