/*
 * Base class for services that do their work while holding partial wake locks, keeping the CPU
 * awake until the work ends. Callers use sendWakefulWork, which acquires a process-wide global
 * lock, marks the intent with a WAKEFUL_INTENT extra and starts the service. onHandleIntent then
 * acquires a per-instance lock, calls the subclass's doWakefulWork, and in finally releases that
 * lock and, for marked intents, the global one. Both locks are reference counted, so each acquire
 * must be paired with one release.
 */
package com.valdetec.android;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.valdetec.concurrency.WakeLockDetector;
import com.valdetec.util.AndroidUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;

public abstract class WakefulService extends RoboService {

	private static final Logger LOGGER = LoggerFactory.getLogger(WakefulService.class);

	private static final String GLOBAL_WAKE_LOCK_NAME = WakefulService.class.getSimpleName();
	private static volatile PowerManager.WakeLock GLOBAL_WAKE_LOCK = null;

	private final String WAKE_LOCK_NAME = "particular-lock";

	private volatile PowerManager.WakeLock WAKE_LOCK = null;

	@Override
	public void onStart(Intent intent, int startId) {
		onHandleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the platform may restart a killed service with a null intent, which
		// onHandleIntent ignores.
		onHandleIntent(intent);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		
		//TODO: think deeper about sticky flag here.
		return START_STICKY;
	}

	/**
	 * Return false when the intent's action is not handled; that case is only logged, and thrown
	 * exceptions are logged too without keeping the locks held.
	 */
	protected abstract boolean doWakefulWork(Intent intent) throws Exception;

	protected final void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			LOGGER.trace("Not waking for null intent or /intent/received/null");
		} else {
			LOGGER.debug(String.format("onHandleIntent(%s)", intent.getAction()));
			
			try {
				acquireWakeLock();
				
				if (!doWakefulWork(intent)) {
					LOGGER.debug("Didn't know what to do with intent: " + intent);
				}
			} catch (Exception e) {
				LOGGER.error("Exception doing wakefulWork", e);
			} finally {
				releaseWakeLock();
				
				// The global lock is taken in sendWakefulWork, so it is released only for intents
				// that came through that path, keeping its acquires and releases balanced.
				if (intent.getBooleanExtra("WAKEFUL_INTENT", false)) {
					// if this started an intent..
					releaseGlobalWakeLock();
				}
			}
		}
	}
	
	private void acquireWakeLock() {
		WAKE_LOCK = acquireWakeLock(getApplicationContext(), WAKE_LOCK_NAME, WAKE_LOCK);
	}

	private static void acquireGlobalWakeLock(Context context) {
		GLOBAL_WAKE_LOCK = acquireWakeLock(context, GLOBAL_WAKE_LOCK_NAME, GLOBAL_WAKE_LOCK);
	}

	protected void releaseGlobalWakeLock() {
		releaseWakeLock(GLOBAL_WAKE_LOCK_NAME, getGlobalWakeLock(getApplicationContext()));
	}
	
	protected void releaseWakeLock() {
		releaseWakeLock(WAKE_LOCK_NAME, WAKE_LOCK);
	}

	protected void releaseWakeLock(String name, PowerManager.WakeLock wakeLock) {
		if (wakeLock.isHeld()) {
			LOGGER.trace("Releasing wakelock: " + name);
			wakeLock.release();

			// A lock acquired twice is still held after one release, so the detector entry is
			// removed only once the count reaches zero.
			if (!wakeLock.isHeld()) {
				WakeLockDetector.remove(name, wakeLock);
			}
		}
	}

	protected static PowerManager.WakeLock acquireWakeLock(Context context, String name, PowerManager.WakeLock wakeLock) {
		PowerManager.WakeLock result = getOrCreateWakeLock(context, name, wakeLock);
		LOGGER.trace("Acquiring wakelock: " + name);
		result.acquire();

		WakeLockDetector.put(name, result);
		return result;
	}

	private static synchronized PowerManager.WakeLock getOrCreateWakeLock(Context context, String name, PowerManager.WakeLock wakeLock) {
		return getOrCreateWakeLock(AndroidUtil.getPowerManager(context), name, wakeLock);
	}

	/**
	 * Synchronized on the class so concurrent first uses cannot create two locks; callers store
	 * the result back in their field, because a null argument always yields a new lock.
	 */
	private static synchronized PowerManager.WakeLock getOrCreateWakeLock(PowerManager powerManager, String name, PowerManager.WakeLock wakeLock) {
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
			wakeLock.setReferenceCounted(true);
		}

		return wakeLock;
	}

	private static synchronized PowerManager.WakeLock getGlobalWakeLock(Context context) {
		return GLOBAL_WAKE_LOCK = getOrCreateWakeLock(context, GLOBAL_WAKE_LOCK_NAME, GLOBAL_WAKE_LOCK);
	}

	public static void sendWakefulWork(Context ctxt, Class<?> clsService, String action) {
		Intent i = new Intent(ctxt, clsService);
		i.setAction(action);

		sendWakefulWork(ctxt, i);
	}
	
	public static void sendWakefulWork(Context context, Intent i) {
		acquireGlobalWakeLock(context);
		
		Class<?> clazz = null;
		
		try {
			// The intent must name an explicit component whose class extends WakefulService;
			// otherwise an exception is thrown instead of starting the service.
			clazz = Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			LOGGER.error("Could not find class: " + clazz);
		}
		
		i.putExtra("WAKEFUL_INTENT", true);
		
		if (clazz == null) {
			throw new NullPointerException("class");
		}
		
		if (!WakefulService.class.isAssignableFrom(clazz)) {
			throw new RuntimeException("The serviceClass must be wakeful!");
		}
		
		context.startService(i);
	}

	public String toString() {
		return "[WakefulService]";
	}

}
