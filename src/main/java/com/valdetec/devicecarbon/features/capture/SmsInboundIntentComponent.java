package com.valdetec.devicecarbon.features.capture;

import com.valdetec.android.Sms;
import com.valdetec.framework.IntentComponent;
import com.valdetec.framework.IntentConverter;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.pubsub.Broker;

/**
 * Routes intents with the SMS_INBOUND action through the converter and republishes them on
 * "/android/sms/received".
 */
public class SmsInboundIntentComponent<T extends Plugin<?> & Broker> extends IntentComponent<T, Sms> {

    public SmsInboundIntentComponent(IntentConverter<Sms> converter) {
        super("/intent/received/com.valdetec.devicecarbon.SMS_INBOUND", converter, "/android/sms/received");
    }

}
