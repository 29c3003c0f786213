/*
 * Runs each command by posting it to a Handler, so the command executes later on that handler's
 * looper thread.
 */
package com.valdetec.executors;

import android.os.Handler;
import android.os.Looper;

public class HandlerExecutor extends SimpleExecutor {

	private final Handler handler;

	public HandlerExecutor(Handler handler) {
		// Null selects the constructing thread's looper.
		this.handler = handler == null ? new Handler(Looper.myLooper()) : handler;
	}

	public HandlerExecutor() {
		this(null);
	}

	@Override
	public void execute(Runnable command) {
		handler.post(command);
	}

}
