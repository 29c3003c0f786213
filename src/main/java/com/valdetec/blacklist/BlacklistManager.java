/*
 * Checks handset identifiers against a fixed in-memory set of strings. The string overload does
 * the only lookup, and the descriptor and signature overloads pass their handsets to it.
 */
package com.valdetec.blacklist;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages a hardcoded blacklist of sender handsets
 */

public class BlacklistManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlacklistManager.class);

    /**
     * Seeded with one entry when the class loads; lookups are exact, case-sensitive string
     * matches.
     */
    public static Set<String> blacklist = new HashSet<String>(Arrays.asList(
        "9230"
    ));

	public static boolean isBlacklisted(String sourceAddress) {
        return blacklist.contains(sourceAddress);
	}

    public static boolean isBlacklisted(CarbonDescriptor carbonDescriptor) {
        // True if any of the four handsets matches; evaluation stops at the first hit.
        return isBlacklisted(carbonDescriptor.getSubscriberHandset()) ||
            isBlacklisted(carbonDescriptor.getFriendHandset()) ||
            isBlacklisted(carbonDescriptor.getSourceHandset()) ||
            isBlacklisted(carbonDescriptor.getDestinationHandset());
    }

    public static boolean isBlacklisted(CarbonSignature carbonSignature) {
        return isBlacklisted(carbonSignature.getFriendHandset());
    }
}
