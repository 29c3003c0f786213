/*
 * Component that, once initialised, listens on one uri for Intent events, converts each Intent
 * with its converter and republishes the result on a second uri through its parent. A null
 * converter makes it publish null, and any converter exception is rethrown unchecked, which stops
 * the notification.
 */
package com.valdetec.framework;

import android.content.Intent;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.EventData;

public class IntentComponent<T extends Plugin<?> & Broker, TData> extends Component<T> implements IntentCallback {

	String subscriptionUri, publishUri;
	IntentConverter<TData> converter;
	
	protected IntentComponent() {
		super();
	}

	public IntentComponent(String subscriptionUri, IntentConverter<TData> converter, String publishUri) {
		super();
		this.subscriptionUri = subscriptionUri;
		this.publishUri = publishUri;
		this.converter = converter;
	}

	@Override
	protected void onInit() {
		// Wraps itself so the event extra arrives as an Intent.
		subscribe(this.subscriptionUri, new IntentCallbackAdapter(this));
	}

	@Override
	public void notify(String uri, EventData eventData, Intent intent) {
		Object o;
		
		try {
			o = converter == null ? null : converter.convert(intent);
		} catch (Exception e) {
			throw new RuntimeException("You need to properly handle this exception in IntentComponent", e);
		}
		
		parent.publish(publishUri, o);
	}
}
