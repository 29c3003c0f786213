package com.valdetec.sync.compare;

import com.valdetec.dto.Message;
import com.valdetec.util.Comparator;
import com.valdetec.util.StringUtil;

/**
 * Basic body/body comparator.
 *
 */
public class BodyMessageComparator implements Comparator<Message> {
    /**
     * Key that MessageComparatorLocatorImpl maps to this comparator, matched ignoring case.
     */
    public static final String KEY = "body";

    @Override
    public boolean equals(Message local, Message cloud) {
        //check for the most obvious cases
        if (local == null && cloud == null) {
            return true;
        }

        if (local == null || cloud == null) {
            return false;
        }

        // Bodies that differ only in case count as the same, so "OK" matches "ok".
        if (StringUtil.equalsIgnoreCase(local.getBody(), cloud.getBody())) {
            return true;
        }

        //special case for cloud smss:
        //When the server creates SMSs, it puts the "from name" in the front.
        String comparisonString;
        // The rebuilt forms are tried only when the local body begins with the cloud sender name.
        if (StringUtil.startsWith(local.getBody(), cloud.getFromName())) {
            //it could have a space or not
            comparisonString = reconstructSmsBodyWithSpace(cloud);
            if (StringUtil.equalsIgnoreCase(local.getBody(), comparisonString)) {
                return true;
            }

            //whoops, no space!
            comparisonString = reconstructSmsBodyWithoutSpace(cloud);
            if (StringUtil.equalsIgnoreCase(local.getBody(), comparisonString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With from name "Ann", body "hi" and advertisement " ad" this gives "Ann:hi ad".
     */
    private String reconstructSmsBodyWithoutSpace(Message cloud) {
        return StringUtil.isNullOrEmpty(cloud.getFromName()) ?
                cloud.getBody() + cloud.getAdvertisement() :
                cloud.getFromName() + ":" + cloud.getBody() + cloud.getAdvertisement();
    }

    /**
     * With from name "Ann", body "hi" and advertisement " ad" this gives "Ann: hi ad".
     */
    private String reconstructSmsBodyWithSpace(Message cloud) {
        return StringUtil.isNullOrEmpty(cloud.getFromName()) ?
                cloud.getBody() + cloud.getAdvertisement() :
                cloud.getFromName() + ": " + cloud.getBody() + cloud.getAdvertisement();
    }


    /**
     * Created on first use and shared, since the comparator keeps no state.
     */
    private static Comparator instance = null;
    /**
     * Returns an instance of this comparator
     */
    public static Comparator getInstance(){
        if(instance == null){
            instance = new BodyMessageComparator();
        }
        return instance;
    }
}
