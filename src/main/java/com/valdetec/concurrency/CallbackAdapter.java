/*
 * Wraps another callback and forwards each onComplete call to it unchanged, with the same sender
 * and arguments.
 */
package com.valdetec.concurrency;

public class CallbackAdapter<TSender, TEventArgs> implements Callback<TSender, TEventArgs> {

	private final Callback<TSender, TEventArgs> callback;

	public CallbackAdapter(final Callback<TSender, TEventArgs> callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(final TSender sender, final TEventArgs args) {
		callback.onComplete(sender, args);
	}

}
