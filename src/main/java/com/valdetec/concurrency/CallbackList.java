/*
 * Fans one onComplete call out to several callbacks in list order; an exception from one callback
 * stops the rest.
 */
package com.valdetec.concurrency;

import com.valdetec.util.CollectionUtil;

import java.util.List;

public class CallbackList<TSender,TValue> implements Callback<TSender, TValue> {
	
	List<Callback<TSender, TValue>> callbacks;
	
	public CallbackList(List<Callback<TSender, TValue>> callbacks) {
		this.callbacks = callbacks;
	}
	
	public CallbackList(Callback<TSender, TValue> callback) {
		// callbacks starts as null here, and add stores whatever list CollectionUtil.add returns.
		add(callback);
	}
	
	public void add(Callback<TSender, TValue> callback) {
		callbacks = CollectionUtil.add(callbacks, callback);
	}

	@Override
	public void onComplete(TSender sender, TValue value) {
		for (Callback<TSender, TValue> callback : callbacks) {
			callback.onComplete(sender, value);
		}
	}

}
