/*
 * Adapts an untyped pub/sub Callback to a typed one: each notification's event extra is cast to T
 * and passed on with the uri and event data.
 */
package com.valdetec.framework;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;

public class GenericTypedCallbackAdapter<T> implements Callback {

	GenericTypedCallback<T> callback;
	
	public GenericTypedCallbackAdapter(GenericTypedCallback<T> callback) {
		super();
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void notify(String uri, EventData eventData) {
		// The cast is erased at runtime, so an extra of the wrong type fails later, where the
		// typed callback uses it as T.
		T item = (T) EventDataUtil.getExtra(eventData);
		
		callback.notify(uri, eventData, item);
	}

}
