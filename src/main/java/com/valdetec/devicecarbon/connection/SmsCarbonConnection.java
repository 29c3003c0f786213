package com.valdetec.devicecarbon.connection;

import android.content.Context;

import com.valdetec.android.SystemSmsSender;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonSerializer;
import com.valdetec.carbon.transport.sms.ProductionSmsCarbonSerializer;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsCarbonConnection implements CarbonConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmsCarbonConnection.class);

    private final CarbonSerializer carbonSerializer;
    private final Context context;

    public SmsCarbonConnection(Context context) {
        this(context, new ProductionSmsCarbonSerializer());
    }

    public SmsCarbonConnection(Context context, CarbonSerializer carbonSerializer) {
        this.carbonSerializer = carbonSerializer;
        this.context = context;
    }

    @Override
    public void send(Collection<CarbonDescriptor> descriptor) throws Exception {
        List<String> smss = carbonSerializer.serialize(descriptor);

        for (String sms : smss) {
            LOGGER.debug("Sending sms " + sms);
            SystemSmsSender.sendCarbonMessage(context, sms);
        }
    }

    public CarbonSerializer getCarbonSerializer() {
        return carbonSerializer;
    }
}
