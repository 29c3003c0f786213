package com.valdetec.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DynamicServiceInjectionUtil;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards each broadcast to a service looked up from the manifest. If that service is a
 * WakefulService, the global wakelock is held.
 */
public class ServiceBridgeBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBridgeBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every exception is caught, so a failed lookup or start never escapes onReceive.
		try {
			LOGGER.debug("Intent received: " + intent.getAction());
			
			Class<? extends Service> serviceClass = getServiceClass(context);
			
			if (serviceClass == null) {
				LOGGER.error("You must define a serviceClass attribute! We are not able to service this broadcast " +
						"receiver call!");
				return;
			}
			
			Collection<Intent> intents = getIntents(context, serviceClass, intent);
			
			if (CollectionUtil.isNullOrEmpty(intents)) {
				LOGGER.error("No intents to send. Just quitting.");
				return;
			}
			
			for (Intent i : intents) {
				// wakeful services get the global wakelock, all others are started plainly
				if (WakefulService.class.isAssignableFrom(serviceClass)) {
					LOGGER.debug("sendWakefulWork: " + i);
					WakefulService.sendWakefulWork(context, i);
				} else {
					LOGGER.debug("startService (no wakelock): " + i);
					context.startService(i);
				}
			}
		} catch (Exception e) {
			LOGGER.error("We got an unexpected exception. Caught and swallowed to avoid ANR", e);
		}
	}

	/**
	 * Rebinds the received intent itself and adds the receiver's mimeType metadata. Subclasses can
	 * override this to send several intents.
	 */
	@SuppressWarnings("unchecked")
	protected Collection<Intent> getIntents(Context context, Class<? extends Service> serviceClass, Intent intent) {
		// bind the intent to this service class
		intent.setClass(context, serviceClass);

		// receiver may not have a mimeType
		intent.putExtra("mimeType", getType(context, getClass()));

		return Arrays.asList(intent);
	}

	protected static String getType(Context context, Class<? extends BroadcastReceiver> clazz) {
		return (String) DynamicServiceInjectionUtil.getReceiverMetaData(context, clazz, "mimeType");
	}

	/**
	 * Tries the service tied to this receiver first, then the "serviceClass" metadata. Lookup
	 * exceptions are swallowed, so null means neither lookup worked.
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends Service> getServiceClass(Context context) {
		
		// first thing we do is lookup a <service/> entry due to the <receiver/> matching this class:
		Class<? extends Service> serviceClass = null;
		
		try {
			serviceClass = DynamicServiceInjectionUtil.getReceiverServiceClass(context, getClass());
		} catch (Exception e) {
			// ignored, fall back to the metadata lookup
		}
		
		if (serviceClass == null) {
			// second thing we do is look into the receiver and get the metadata "serviceClass" 
			// Import the serviceClass specified in the AndroidManifest:
			try {
				serviceClass = DynamicServiceInjectionUtil.getServiceClassByMetaData(context, "serviceClass");
			} catch (Exception e) {
			}
		}
		
		return serviceClass;
	}
}
