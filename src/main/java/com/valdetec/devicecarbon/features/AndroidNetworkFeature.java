/*
 * Turns Android connectivity-change broadcasts into bus events. It seeds its last known
 * availability at init, publishes /android/network/up or /android/network/down only when
 * availability flips, and publishes /android/network/changed on every broadcast.
 */
package com.valdetec.devicecarbon.features;

import android.app.Application;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.KeyValueStore;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidNetworkFeature extends Feature<DeviceCarbonConfiguration> implements Callback {
	private static final Logger LOGGER = LoggerFactory.getLogger(AndroidNetworkFeature.class);
	@Inject	Application application;
	@Inject @Named("settings") KeyValueStore<String, String> settings;
	
	boolean available = false;

	@Override
	protected void onInit() {
		// start off by seeding it to the current value
		available = AndroidUtil.isNetworkAvailable(application);
		
		subscribe("/intent/received/android.net.conn.CONNECTIVITY_CHANGE", this);
	}

	@Override
	public void notify(String s, EventData eventData) throws Exception {
		// This local shadows the field; the field is updated only after a transition has been
		// published, so repeated broadcasts with the same state publish neither up nor down.
		boolean available = AndroidUtil.isNetworkAvailable(application);
		
		// detect if the network availability has changed
		if (available != this.available) {
			if (available) {
				publish("/android/network/up");
			} else {
				publish("/android/network/down");
			}
			
			this.available = available;
		}
		
		LOGGER.warn("Network changed; available: " + available);

		publish("/android/network/changed");
	}
}
