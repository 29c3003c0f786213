/*
 * Reports timing events to a remote server. onReceive accepts only TIMING_EVENT broadcasts, reads
 * the iteration, device and event extras, and picks a weight from the iteration's suffix. It then
 * hands the upload to a background thread while the broadcast is kept pending. postData sends one
 * form-encoded POST per attempt, adding the phone identifier from getImei and the battery level
 * stored by BatteryMonitoringComponent, and retries on I/O or protocol errors.
 */
package com.valdetec.components.timing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimingBroadcastReceiver extends BroadcastReceiver {
	
	private static final Logger logger = LoggerFactory.getLogger(TimingBroadcastReceiver.class);
	
	public static final String TIMING_EVENT = "com.valdetec.timing.EVENT";
	public static final String TIME_SERVER = "http://timing.example/receive?";
	/**
	 * MAX_RETRIES caps the total number of attempts, not the retries after the first.
	 * CONNECTION_TIMEOUT is in milliseconds and applies to connecting, reading and waiting for a
	 * pooled connection.
	 */
	public static final int MAX_RETRIES = 5;
	public static final int CONNECTION_TIMEOUT = 5000;
	
    @Override
    public void onReceive(final Context context, Intent intent) {
        logger.info("Intent onReceive: " + intent.getAction());
        if (intent.getAction().equals(TIMING_EVENT)) {
            logger.info("Intent Caught: " + TIMING_EVENT);
            Bundle extras = intent.getExtras();
            final String sIteration = extras.getString("iteration");
            final String sDevice = extras.getString("device");
            final String sEvent = extras.getString("event");
            // Weight defaults to 10000, and at most one suffix can match; for example, an
            // iteration ending in NOTIFY:INCOMING gets 100.
            Integer weight = 10000;
            if (sIteration.endsWith("PROXY:OUTGOING")) { weight = 10; }
            if (sIteration.endsWith("NOTIFY:INCOMING")) { weight = 100; }
            if (sIteration.endsWith("UPDATE:INCOMING")) { weight = 1000; }
            // The post and its retries block, so they run off the main thread while the broadcast
            // is kept pending.
            final Integer postWeight = weight;
            final PendingResult pendingResult = goAsync();
            new Thread() {
                public void run() {
                    try {
                        postData(context, sIteration, sDevice, sEvent, postWeight);
                    } finally {
                        // finish sits in a finally block, so the pending broadcast is released
                        // even if postData throws.
                        pendingResult.finish();
                    }
                }
            }.start();
        }
    }

    public void postData(Context context, String iteration, String device, String event, Integer weight) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(TIME_SERVER);
        HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
        ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);
        
        int retryCount = 0;
        boolean retry = false;
        // One transaction id is generated per call and sent unchanged with every attempt, so all
        // attempts for one event share it.
        String transId = UUID.randomUUID().toString();
        
        do {
        	try {
        		 // Add your data
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			// The form is rebuilt on each attempt because retry and the stored battery level
    			// can change between attempts; retry is false on the first attempt and true after
    			// any failure.
    			nameValuePairs.add(new BasicNameValuePair("iteration", iteration));
    			nameValuePairs.add(new BasicNameValuePair("device", device));
    			nameValuePairs.add(new BasicNameValuePair("event", event));
    			nameValuePairs.add(new BasicNameValuePair("imei", getImei(context)));
    			nameValuePairs.add(new BasicNameValuePair("retry", String.valueOf(retry)));
    			nameValuePairs.add(new BasicNameValuePair("weight", String.valueOf(weight)));
    			nameValuePairs.add(new BasicNameValuePair("level", String.valueOf(getCurrentBatteryLevel(context))));
    			nameValuePairs.add(new BasicNameValuePair("transId", transId));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    			// Execute HTTP Post Request
    			HttpResponse response = httpclient.execute(httppost);
    			
    			logger.info(response.toString());
    			
    			// A response of any status counts as success and ends the loop. Only the two
    			// caught exception types trigger another attempt; other exceptions leave postData.
    			retry = false;
    			
        	} catch (ClientProtocolException e) {
        		logger.error("ClientProtocolException: retrying...", e);
        		// With MAX_RETRIES at 5, five consecutive failures raise retryCount to 5 and the
        		// loop stops after the fifth attempt.
        		retryCount++;
        		retry = true;
        	} catch (IOException e) {
        		logger.error("IOException: retrying...", e);
        		retryCount++;
        		retry = true;
        	}
        } while (retry && retryCount < MAX_RETRIES);

    }
    
    
    /**
     * Returns the line number with one leading '1' removed, for example 1234 becomes 234, when
     * that number is non-null and non-empty. Otherwise it returns the device id from
     * TelephonyManager.
     */
    private String getImei(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyMgr.getLine1Number();
        if (imei != null && !imei.equals("")) {
            if (imei.charAt(0) == '1') {
                imei = imei.substring(1, imei.length());
            }
        } else {
            imei = telephonyMgr.getDeviceId();
        }
        return imei;
    }
    
    /**
     * Reads the level BatteryMonitoringComponent stored, or -1 if nothing has been stored yet.
     */
    private int getCurrentBatteryLevel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getInt(BatteryMonitoringComponent.BATTERY_LEVEL_KEY, -1);
    }

}
