/*
 * Carries a SocketIoMessage as the serializable "message" extra of an Intent. restore builds an
 * intent from the factory given at construction and stores the message in it, and convert reads
 * the message back with a cast. The shared instance from getInstance uses SimpleIntentFactory.
 */
package com.valdetec.signals.features.socketio.intents;

import android.content.Intent;

import com.valdetec.android.util.IntentConverterBase;
import com.valdetec.android.util.SimpleIntentFactory;
import com.valdetec.framework.IntentConverter;
import com.valdetec.signals.features.sockets.socketio.SocketIoMessage;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketIoMessageIntentConverter extends IntentConverterBase<SocketIoMessage> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SocketIoMessageIntentConverter.class);

	public SocketIoMessageIntentConverter(Factory<Intent> intentFactory) {
		super(intentFactory);
	}

	public SocketIoMessageIntentConverter() {
		this(null);
	}

	@Override
	public SocketIoMessage convert(Intent source) throws DataConversionException {
		// A missing extra gives null, and an extra holding some other serializable type makes the
		// cast throw ClassCastException.
		return (SocketIoMessage) source.getSerializableExtra("message");
	}

	@Override
	public Intent restore(SocketIoMessage source) throws DataConversionException {
		Intent intent;

		try {
			intent = this.intentFactory.create();
		} catch (Exception exception) {
			LOGGER.error("Exception creating: " + exception);
			// A factory failure is logged and returns null rather than throwing.
			return null;
		}

		intent.putExtra("message", source);

		return intent;
	}

	/**
	 * Static fields initialise in textual order, so LOGGER already exists when this instance is
	 * built.
	 */
	private static final IntentConverter<SocketIoMessage> INSTANCE = new SocketIoMessageIntentConverter(SimpleIntentFactory.getInstance());

	public static IntentConverter<SocketIoMessage> getInstance() {
		return INSTANCE;
	}
}
