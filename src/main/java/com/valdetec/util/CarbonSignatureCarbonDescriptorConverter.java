/*
 * Converts between a device-side CarbonSignature and a CarbonDescriptor. Direction 1 maps to an
 * INCOMING tag with the friend handset as source, and any other direction maps to OUTGOING with
 * the friend handset as destination. A read flag of 1 adds READ, and the date becomes a string
 * timestamp. restore reverses this and also sets the type to "mms" or "sms". Every descriptor gets
 * the CarbonAction given at construction.
 */
package com.valdetec.util;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.devicecarbon.signatures.CarbonSignature;

public class CarbonSignatureCarbonDescriptorConverter implements RestorableConverter<CarbonSignature, CarbonDescriptor> {

    /**
     * Built with the no-argument constructor, so descriptors from the shared instance carry a null
     * carbonAction.
     */
    private static Converter<com.valdetec.devicecarbon.signatures.CarbonSignature, CarbonDescriptor> instance = new CarbonSignatureCarbonDescriptorConverter();

    private CarbonAction carbonAction;

    public CarbonSignatureCarbonDescriptorConverter() {

    }

    public CarbonSignatureCarbonDescriptorConverter(final CarbonAction carbonAction) {
        this();
        this.carbonAction = carbonAction;
    }

    @Override
    public CarbonDescriptor convert(final com.valdetec.devicecarbon.signatures.CarbonSignature carbonSignature) throws DataConversionException {
        CarbonDescriptor carbonDescriptor = new CarbonDescriptor(this.carbonAction);

        carbonDescriptor.setBody(carbonSignature.getBody());
        carbonDescriptor.setHandsetKey(carbonSignature.getHandsetKey());
        // The date is stored as a decimal string, so 1500 becomes "1500", which restore parses
        // back with Long.valueOf.
        carbonDescriptor.setTimestamp(String.valueOf(carbonSignature.getDate()));

        // Only 1 means incoming. A direction of 0, 2 or any other value is treated as outgoing, so
        // the friend handset goes to the destination field.
        if (carbonSignature.getDirection() == 1) {
            carbonDescriptor.getCarbonTags().add(CarbonTag.INCOMING);
            carbonDescriptor.setSourceHandset(carbonSignature.getFriendHandset());
        } else {
            carbonDescriptor.getCarbonTags().add(CarbonTag.OUTGOING);
            carbonDescriptor.setDestinationHandset(carbonSignature.getFriendHandset());
        }

        CarbonTag readTag = null;
        // Only a read value of 1 adds READ. An unread signature adds no read-related tag at all.
        if (carbonSignature.getRead() == 1) {
            readTag = CarbonTag.READ;
        }

        if (readTag != null) {
            carbonDescriptor.getCarbonTags().add(readTag);
        }

        return carbonDescriptor;
    }

    @Override
    public com.valdetec.devicecarbon.signatures.CarbonSignature restore(final CarbonDescriptor carbonDescriptor) throws DataConversionException {
        com.valdetec.devicecarbon.signatures.CarbonSignature carbonSignature = new com.valdetec.devicecarbon.signatures.CarbonSignature();

        carbonSignature.setBody(carbonDescriptor.getBody());
        // A timestamp that is null or not a decimal number makes Long.valueOf throw
        // NumberFormatException, which is not a DataConversionException.
        carbonSignature.setDate(Long.valueOf(carbonDescriptor.getTimestamp()));
        // Anything other than OUTGOING restores as direction 1. For example, a signature with
        // direction 2 converts to OUTGOING and restores as 0, while one with direction 1 survives
        // the round trip.
        if (carbonDescriptor.getDirection() == CarbonTag.OUTGOING) {
            carbonSignature.setDirection(0);
            carbonSignature.setFriendHandset(carbonDescriptor.getDestinationHandset());
        } else {
            carbonSignature.setDirection(1);
            carbonSignature.setFriendHandset(carbonDescriptor.getSourceHandset());
        }

        carbonSignature.setHandsetKey(carbonDescriptor.getHandsetKey());
        // isRead maps back to the same 0/1 encoding that convert reads, so the read flag survives
        // a round trip.
        carbonSignature.setRead(!carbonDescriptor.isRead() ? 0 : 1);
        // convert never sets this type, so a signature's type is not carried through a round trip
        // and comes back as "mms" or "sms" depending on the descriptor's resources.
        carbonSignature.setType(CarbonUtil.hasMmsResources(carbonDescriptor) ? "mms" : "sms");

        return carbonSignature;
    }

    /**
     * The instance is typed as Converter, so restore is reachable through it only after a cast.
     */
    public static Converter<com.valdetec.devicecarbon.signatures.CarbonSignature, CarbonDescriptor> getInstance() {
        return instance;
    }
}
