package com.valdetec.util;

import android.content.Intent;

import com.valdetec.android.DefaultSms;
import com.valdetec.android.Sms;
import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.format.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsIntentConverter extends IntentConverterBase<Sms> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmsIntentConverter.class);

    private final Formatter<String> formatter;

    public SmsIntentConverter(Formatter<String> formatter) {
        this.formatter = formatter;
    }

	@Override
    public Sms convert(Intent intent) {

        DefaultSms sms = new DefaultSms();

        String address = intent.getStringExtra("FRIEND_ADDRESS");

        if (formatter == null) {
            sms.address = address;
        } else {
            try {
                // A formatter failure falls back to the raw address rather than failing the
                // conversion.
                sms.address = formatter.format(address);
            } catch (Exception e) {
                LOGGER.warn("Exception formatting number", e);
                sms.address = address;
            }
        }

        sms.direction = 1;
        sms.body = intent.getStringExtra("BODY");
        // Missing extras default to id 0, unread, and the current time.
        sms.id = intent.getIntExtra("ID", 0);
        sms.read = intent.getBooleanExtra("READ", false);
        sms.timestamp = intent.getLongExtra("TIMESTAMP", System.currentTimeMillis());
        sms.mimeType = intent.getStringExtra("mimeType");

        return sms;
    }

    @Override
    public Intent restore(Sms sms) {

    	Intent intent;
    	try {
    		// If the factory fails, null is returned, so callers must check.
    		intent = intentFactory.create();
    	} catch (Exception e) {
    		LOGGER.error("Exception creating: "+e);
    		return null;
    	}

        // mimeType and direction are not written, so converting this intent back gives a null
        // mimeType and direction 1.
        intent.putExtra("FRIEND_ADDRESS", sms.getAddress());
        intent.putExtra("BODY", sms.getBody());
        intent.putExtra("ID", sms.getId());
        intent.putExtra("READ", sms.isRead());
        intent.putExtra("TIMESTAMP", sms.getTimestamp());

        return intent;
    }

}
