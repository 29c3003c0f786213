/*
 * Forwards each observed event payload to the pubsub broker under the URI fixed at construction,
 * ignoring the sender.
 */
package com.valdetec.events;

import com.valdetec.framework.pubsub.Broker;

public class PublishEventObserver<T> implements Observer<T> {
	private Broker broker;
	private String uri;

	public PublishEventObserver(Broker broker, String uri) {
		this.broker = broker;
		this.uri = uri;
	}

	@Override
	public void notify(Object sender, T blah) {
		broker.publish(uri, blah);
	}

}
