package com.valdetec.devicecarbon.features.capture;

import com.valdetec.android.Sms;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.transport.sms.ValdetecRulesetSmsCarbonParser;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundSmsCarbonCommandFeature extends Feature<AndroidConfiguration> implements Callback {
    /**
     * Created lazily on the first carbon command, not at class load.
     */
    private static ValdetecRulesetSmsCarbonParser CARBON_PARSER;
    private static final Logger LOGGER = LoggerFactory
            .getLogger(InboundSmsCarbonCommandFeature.class);

    @Override
    protected void onInit() {
        subscribe("/android/sms/received", this);
    }

    @Override
    public synchronized void notify(String uri, EventData eventData) throws Exception {

        LOGGER.debug("Received sms!");

        Sms sms = EventDataUtil.getExtra(Sms.class, eventData);

        if (isCarbonCommand(sms)) {
            // The body is normalized before both parsing and the fallback broadcast, so both see
            // the same text.
            String body = DeviceCarbonUtil.getNormalizedBody(sms.getBody());

            if (CARBON_PARSER == null) {
                LOGGER.debug("Getting ValdetecRulesetSmsCarbonParser instance");
                CARBON_PARSER = ValdetecRulesetSmsCarbonParser.getInstance();
            }

            CarbonDescriptor descriptor = CARBON_PARSER.parse(sms.getAddress(), null, body);

            if(descriptor != null) {
                parent.publish("/carbon/process/descriptor", descriptor);
        	} else {
                LOGGER.debug("Sending broadcast intent for dot command!");
                DeviceCarbonUtil.sendBroadcastIntent(((AndroidConfiguration) ((Application) this.parent).configuration).context,
                        body, sms.getAddress(), "com.valdetec.carbon.DOT_CMD_RECEIVED");
            }
        }
    }

    private boolean isCarbonCommand(Sms sms) {
        // The null checks come first so the body and address checks never see a null SMS or body.
        // Only dot commands from the Valdetec network pass.
        return sms != null
                && !StringUtil.isNullOrEmpty(sms.getBody())
                && DeviceCarbonUtil.isDotCommand(sms.getBody())
                && DeviceCarbonUtil.isFromValdetecNetwork(sms.getAddress());
    }
}
