package com.valdetec.devicecarbon.features.capture;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonDescriptorUtil;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.mms.dto.Mms;
import com.valdetec.util.DataConversionException;

/**
 * Stateless, so one shared instance serves every caller.
 */
public class CarbonDescriptorMmsConverter implements RestorableConverter<Mms, CarbonDescriptor> {
    private static final CarbonDescriptorMmsConverter INSTANCE = new CarbonDescriptorMmsConverter();

    @Override
    public CarbonDescriptor convert(Mms from) throws DataConversionException {
    	String handSetKey = DeviceCarbonUtil.createMmsHandsetKey(from);
        long timeStamp = from.getTimestamp();
        // The body stays null here. The capture feature fills it in later from the text parts.
        String bodyData = null;
        // The sender from the header is used as the friend for both directions.
        String friendHandSet = from.getHeader().getFrom();
        // direction 0 is inbound
        CarbonDescriptor descriptor = CarbonDescriptorUtil.createCarbonDescriptor(CarbonAction.NOTIFY, from.getDirection() == 0 ? CarbonTag.INCOMING : CarbonTag.OUTGOING, friendHandSet,
        		 bodyData, handSetKey, null, timeStamp);
        // Adds to the tag list the descriptor already holds, so that list must be modifiable.
        descriptor.getCarbonTags().add(CarbonTag.MMS);
        descriptor.setSubject(from.getSubject());
        // To, Cc and Bcc are copied unchanged, so any formatting must happen before conversion.
        descriptor.setDestinationHandset(from.getHeader().getTo());
        descriptor.setCc(from.getHeader().getCc());
        descriptor.setBcc(from.getHeader().getBcc());
        return descriptor;
    }

    @Override
    public Mms restore(CarbonDescriptor data) throws DataConversionException {
        return null;
    }

    public static CarbonDescriptorMmsConverter getInstance() {
        return INSTANCE;
    }
}
