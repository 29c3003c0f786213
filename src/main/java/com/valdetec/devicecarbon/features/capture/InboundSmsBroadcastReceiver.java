package com.valdetec.devicecarbon.features.capture;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.valdetec.android.ServiceBridgeBroadcastReceiver;
import com.valdetec.android.SmsExtractor;
import com.valdetec.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundSmsBroadcastReceiver extends ServiceBridgeBroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(InboundSmsBroadcastReceiver.class);

    /**
     * Creates one service intent per sms message found in the received intent.
     */
    @Override
    protected Collection<Intent> getIntents(Context context, Class<? extends Service> serviceClazz, Intent intent) {
        // Returns null, not an empty collection, when the intent holds no messages.
        Collection<Intent> intents = null;
        SmsMessage[] messages = SmsExtractor.extractMessagesFromIntent(intent);

        if (!CollectionUtil.isNullOrEmpty(messages)) {
        	// Each PDU becomes its own intent, so one multipart message can yield several intents.
        	intents = new ArrayList<Intent>(messages.length);

            for (SmsMessage smsMessage: messages) {
                String friendHandSet = getFriendHandset(smsMessage);
                String body = getBody(smsMessage);
                long ts = smsMessage.getTimestampMillis();

                // The full message body is written to the debug log.
                LOGGER.debug("Processing inbound sms: " + body);

                intents.add(createIntent(context, serviceClazz, friendHandSet, body, ts));
            }
        }
        return intents;
    }

    /**
     * The extras set here are the keys a receiving service reads: FRIEND_ADDRESS, BODY, TIMESTAMP
     * and mimeType.
     */
    public static Intent createIntent(Context context, Class<? extends Service> serviceClass, String friendAddress, String body, long timestamp) {
        Intent intent = new Intent(context, serviceClass);

        intent.setAction("com.valdetec.devicecarbon.SMS_INBOUND");
        intent.putExtra("FRIEND_ADDRESS", friendAddress);
        intent.putExtra("BODY", body);
        intent.putExtra("TIMESTAMP", timestamp);
        intent.putExtra("mimeType", getType(context, InboundSmsBroadcastReceiver.class));

        return intent;
    }

    protected static String getBody(SmsMessage smsMessage) {
        return smsMessage.getMessageBody();
    }

    protected static String getFriendHandset(SmsMessage smsMessage) {
        return smsMessage.getOriginatingAddress();
    }
}
