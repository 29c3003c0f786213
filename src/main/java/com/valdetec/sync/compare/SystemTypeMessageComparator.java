/*
 * Decides whether a local and a cloud message count as the same. Two nulls match, and one null
 * does not. Bodies equal ignoring case match. Otherwise the messages match only when
 * Message.getMessageTypeEnum maps both message types to 5, whatever their bodies hold.
 */
package com.valdetec.sync.compare;

import com.valdetec.dto.Message;
import com.valdetec.util.Comparator;
import com.valdetec.util.StringUtil;

public class SystemTypeMessageComparator implements Comparator<Message> {
    public static final String KEY = "SYS";

    @Override
    public boolean equals(Message local, Message cloud) {
        //check for the most obvious cases
        if (local == null && cloud == null) {
            return true;
        }

        if (local == null || cloud == null) {
            return false;
        }

        // The body check comes first, so two non-system messages with the same text match without
        // their types being read.
        if (StringUtil.equalsIgnoreCase(local.getBody(), cloud.getBody())) {
            return true;
        }

        //both are of message type 5 (system)
        if (Message.getMessageTypeEnum(local.getMessageType()) == 5 && Message.getMessageTypeEnum(cloud.getMessageType()) == 5) {
            // This is reached only when the bodies differ, so any two system-type messages are
            // treated as equal.
            return true;
        }

        return false;
    }

    /**
     * The singleton is created lazily on first request and then reused by every caller.
     */
    private static Comparator instance = null;
    /**
     * Returns an instance of this comparator
     */
    public static synchronized Comparator getInstance(){
        // getInstance is synchronized, so concurrent first calls still build only one instance.
        if(instance == null){
            instance = new SystemTypeMessageComparator();
        }
        return instance;
    }
}
