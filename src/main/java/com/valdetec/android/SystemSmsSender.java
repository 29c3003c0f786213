/*
 * Sends text messages through the platform SmsManager, attaching PendingIntents that fire when the
 * message is sent and when it is delivered. The public entry points either build a DefaultSms and
 * pass it to sendSystemMessage, which uses broadcast PendingIntents, or take intents built by the
 * caller and wrap them as service PendingIntents. A shared static counter supplies a new request
 * code for every PendingIntent, so successive sends get distinct PendingIntents rather than
 * overwriting each other's extras under FLAG_UPDATE_CURRENT.
 */
package com.valdetec.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsManager;

import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.util.StringUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemSmsSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemSmsSender.class);

	/**
	 * Upper bound for the request-code counter; reaching it resets the counter to zero so the
	 * codes stay well below Integer.MAX_VALUE.
	 */
	private static final int THRESHOLD = Integer.MAX_VALUE - 100;
	private static AtomicInteger idx = new AtomicInteger(0);

	public static void sendMessage(Context context, String shortCode, String body) {
		DefaultSms sms = new DefaultSms();
		sms.direction = Sms.OUTBOUND;
		sms.setAddress(shortCode);
		sms.setBody(body);
		
		sendSystemMessage(context, sms, null, null);
	}

	public static void sendCarbonMessage(Context context, String body) {
		DefaultSms sms = new DefaultSms();
		sms.direction = Sms.OUTBOUND;
		sms.setAddress(DeviceCarbonUtil.getSmsTransportShortCode(context));
		sms.setBody(body);
		
		sendSystemMessage(context, sms, null, null);
	}
	
	public static void sendSystemMessage(Context context, Sms sms, String sentAction, String deliveredAction) {
		// Null or empty actions fall back to "SMS_SENT" and "SMS_DELIVERED", so receivers must
		// listen for those defaults.
		if (StringUtil.isNullOrEmpty(sentAction)) {
			sentAction = "SMS_SENT";
		}
		if (StringUtil.isNullOrEmpty(deliveredAction)) {
			deliveredAction = "SMS_DELIVERED";
		}
		
		if (idx.incrementAndGet() >= THRESHOLD) {
			idx.set(0);
		}

		Intent sentIntent = new Intent(sentAction);
		sentIntent.putExtra("sms", sms);

		// Each call uses three counter values, one for the reset check and one per PendingIntent:
		// a counter at 5 gives request codes 7 and 8.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, idx.incrementAndGet(), sentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Only the sent intent carries the Sms extra; the delivery broadcast has just its action.
		Intent pendingIntent = new Intent(deliveredAction);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, idx.incrementAndGet(), pendingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(sms.getAddress(), null, sms.getBody(), sentPI, deliveredPI);
	}

	public static void sendMessage(Context context, Intent deliveredIntent, Intent sentIntent, String phoneNumber, String body) {
		PendingIntent sentPI = createPendingIntent(context, sentIntent);
		PendingIntent deliveredPI = createPendingIntent(context, deliveredIntent);

		if (idx.incrementAndGet() >= THRESHOLD) {
			idx.set(0);
		}

		sendMessage(phoneNumber, body, sentPI, deliveredPI);
	}
	
	private static void sendMessage(String phoneNumber, String body, PendingIntent sentPI, PendingIntent deliveredPI) {
		SmsManager smsManager = SmsManager.getDefault();

		// the pending intents are handed to the system
		smsManager.sendTextMessage(phoneNumber, null, body, sentPI, deliveredPI);
	}

	private static PendingIntent createPendingIntent(Context context, String action, Sms sms) {
		Class serviceClass = DeviceCarbonUtil.getServiceClass(context);

		Intent intent = new Intent(context, serviceClass);
		intent.putExtra("sms", sms);
		intent.setAction(action);

		return PendingIntent.getService(context, idx.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent) {
		return PendingIntent.getService(context, idx.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
