/*
 * Maps an intent to and from its "status" string extra, which is the form
 * NetworkConnectivityReceiver attaches to its broadcasts.
 */
package com.valdetec.signals;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NetworkConnectivityIntentConverter extends IntentConverterBase<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityIntentConverter.class);

	@Override
	public String convert(Intent intent) {
		return intent.getStringExtra("status");
	}

	@Override
	public Intent restore(String objectToRestore) {
		Intent intent;
		try {
			intent = intentFactory.create();
		} catch (Exception e) {
			// restore returns null when the inherited intentFactory throws, so callers must handle
			// a missing intent.
			LOGGER.error("Exception creating: " + e);
			return null;
		}
		intent.putExtra("status", objectToRestore);
		return intent;
	}
}
