package com.valdetec.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsUtil {

	private static class SMSObserver extends ContentObserver{

		public SMSObserver() {
			// Handler() binds to the calling thread's Looper, so this must be built on a thread
			// that has one.
			super(new Handler());
			
		}
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}
		
	}

	/** Default content provider URI for SMS table. */
	final static Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	/** Content provider URI for SMS inbox table. */
	final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(
			SMS_CONTENT_URI, "inbox");
	static final String TAG=SmsUtil.class.getSimpleName();
	/**
	 * Built with each instance, so the Looper rule above applies to constructing SmsUtil too.
	 */
	SMSObserver observer=new SMSObserver();
	
	private static final Logger logger = LoggerFactory.getLogger(SmsUtil.class);
  
	/**
	 * Inserts one row straight into the SMS content provider, dated now and marked unread and
	 * unseen.
	 */
	public static void injectSmsFunction(Context context, String phno, String body, long _threadId) {
		ContentResolver resolver = context.getContentResolver();
		// Each call registers its own observer; with descendants off it is notified only for the
		// root SMS URI.
		resolver.registerContentObserver(SMS_CONTENT_URI, false,
				new SMSObserver());
		logger.info("Phno :" + phno + " || Body :" + body + " || Thread :"
				+ _threadId);
		// A thread id of -1 is only logged; the insert still goes ahead with that value.
		if (_threadId == -1)
			logger.info("Thread Not Found !!!");

		// adding sms to the database
		ContentValues SmsValues = new ContentValues();
		SmsValues.put("thread_id", _threadId);
		SmsValues.put("address", phno);
		SmsValues.put("date", System.currentTimeMillis());
		SmsValues.put("protocol", 0);
		SmsValues.put("read", 0);
		SmsValues.put("status", -1);
		SmsValues.put("type", 2);
		SmsValues.put("reply_path_present", 0);
		SmsValues.put("body", body);
		SmsValues.put("locked", 0);
		SmsValues.put("error_code", 0);
		SmsValues.put("seen", 0);

		resolver.insert(SMS_CONTENT_URI, SmsValues);
		logger.info("SMS has been injected Successfully");
	}

}
