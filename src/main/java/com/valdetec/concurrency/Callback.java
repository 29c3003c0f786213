package com.valdetec.concurrency;

/**
 * Told once when an asynchronous operation completes.
 */
public interface Callback<TSender, TEventArgs> {

	void onComplete(TSender sender, TEventArgs args);

}
