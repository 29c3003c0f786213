/*
 * Maps a client id string to and from the "clientId" string extra of an Intent, with one shared
 * instance handed out by getInstance.
 */
package com.valdetec.signals.features.socketio.intents;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.framework.IntentConverter;
import com.valdetec.util.DataConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIdIntentConverter extends IntentConverterBase<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientIdIntentConverter.class);

	private static IntentConverter<String> INSTANCE = new ClientIdIntentConverter();

	public static IntentConverter<String> getInstance() {
		return INSTANCE;
	}

	@Override
	public String convert(Intent source) throws DataConversionException {
		// Gives null when the intent has no "clientId" string extra.
		return source.getStringExtra("clientId");
	}

	@Override
	public Intent restore(String source) throws DataConversionException {
		Intent intent;

		try {
			intent = this.intentFactory.create();
		} catch (Exception exception) {
			LOGGER.error("Exception creating: " + exception);
			// A failure in the intent factory is logged and answered with null instead of a
			// DataConversionException, so callers must check the result for null.
			return null;
		}

		intent.putExtra("clientId", source);

		return intent;
	}

}
