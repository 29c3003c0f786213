package com.valdetec.concurrency;

import android.database.ContentObserver;
import android.os.Handler;

import com.valdetec.timers.Timer;

/**
 * This is a class that buffers the {@link ContentObserver#onChange(boolean)} calls so that they automatically
 * run only after a delay. This makes it so we can avoid running this notification something 10x if someone
 * calls .onChange(..) 10x.
 */
public abstract class BufferedContentObserver extends ContentObserver implements Runnable {

	private static final long DEFAULT_DELAY = 2000L;

	protected final BufferedRunnable bufferedRunnable;

	/**
	 * A delay of 0 selects the 2000 ms default. Any other value, negative included, is passed
	 * through as is.
	 */
	public BufferedContentObserver(Timer timer, long delay, Handler handler) {
		// make sure they can't be null
		super(handler == null ? new Handler() : handler);
		
		// if they didn't pass in the delay, automatically wait 2 seconds.
		long effectiveDelay = delay == 0 ? DEFAULT_DELAY : delay;
		// Every onChange restarts this delay, so run() fires once, effectiveDelay ms after the
		// last change. A null timer makes BufferedRunnable create its own.
		this.bufferedRunnable = new BufferedRunnable(timer, this, effectiveDelay);
	}
	
	/**
	 * The {@link Timer} is provided by the application for use by all algorithms.
	 * 
	 * @param timer
	 * @param delay A custom delay, or leave it 0 to accept the default.
	 */
	public BufferedContentObserver(Timer timer, long delay) {
		this(timer, delay, null);
	}
	
	/**
	 * The {@link Timer} is provided by the application for use by all algorithms.
	 * 
	 * @param timer
	 */
	public BufferedContentObserver(Timer timer) {
		this(timer, 0, null);
	}

	/**
	 * Creates a private timer instead of sharing the application's one.
	 * This is not recommended. Use the other constructor.
	 * 
	 * @param delay A custom delay, or leave it 0 to accept the default.
	 */
	public BufferedContentObserver(long delay) {
		this(null, delay, null);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// This only schedules. run() is invoked later by the timer, not on this observer's
		// Handler.
		bufferedRunnable.run();
	}
	
}
