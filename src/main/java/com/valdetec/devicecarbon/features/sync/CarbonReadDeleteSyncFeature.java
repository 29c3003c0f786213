package com.valdetec.devicecarbon.features.sync;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.Telephony;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.concurrency.WakeLockDetector;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.events.Observer;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.BufferedCallbackAdapter;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.observers.ObservableBufferedContentObserver;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On devices that need manual read/delete sync, watches the SMS/MMS providers and reports changes
 * through /carbon/sync.
 */
public class CarbonReadDeleteSyncFeature extends Feature<DeviceCarbonConfiguration> implements Callback, TimerTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(CarbonReadDeleteSyncFeature.class);
	private static final UriAgent CARBON_SYNC = new UriAgent("/carbon/sync");
	/**
	 * 15 000 ms window for the buffering adapter that sits between /carbon/sync and notify.
	 */
	private static final int BUFFER_DURATION = 15 * 1000;

	@Inject
	private Application application;
	@Inject
	private Timer timer;

	@Override
	protected void onInit() {
		// On other devices neither the subscription nor the content observer is registered.
		if (!isPhoneReadSyncCompatible()) {
			LOGGER.warn("This phone does not support /carbon/sync");
		} else {
			BufferedCallbackAdapter callback = new BufferedCallbackAdapter(timer, BUFFER_DURATION, this);

			subscribe(CARBON_SYNC, callback);

			// Register the content observer.
			registerContentObserver();
		}
	}

	@Override
	public void notify(final String topic, final EventData eventData) throws Exception {
		// Checked on every event because the account can be turned off after init.
		if (!isReadSyncCompatible()) return;

		// The sync and transmit run through /work/execute, not on the caller's thread.
		publish("/work/execute", new Runnable() {
			@Override
			public void run() {
				try {
					List<CarbonDescriptor> carbonSignatures = syncAndReturnChanges();

					// An empty or null result returns without succeeding or failing the event.
					if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
						LOGGER.debug("There were no sync changes to report to Valdetec.");
						return;
					}

					parent.publish("/carbon/transmit", carbonSignatures, 2);

					EventDataUtil.succeed(parent, topic, eventData, CARBON_SYNC);
				} catch (Exception e) {
					EventDataUtil.fail(parent, topic, eventData, CARBON_SYNC, e);
				}
			}
		});
	}

	private List<CarbonDescriptor> syncAndReturnChanges() throws Exception {
		String sessionKey = parent.configuration.getAccount().getSessionKey();
		// Without a session key, one is requested and null is returned. notify treats that as no
		// changes.
		if (StringUtil.isNullOrEmpty(sessionKey)) {
			LOGGER.debug("Not calling carbon sync task: no sessionKey set. Requesting one now...");
			parent.publish("/carbon/session/request");
			return null;
		}

		CarbonSignatureSyncTask task = new CarbonSignatureSyncTask(parent.configuration.getContext());
		task.setSessionKey(sessionKey);

		return task.call();
	}

	private void registerContentObserver() {
		// Provider notifications are buffered with a 5000 ms window before /carbon/sync is
		// published.
		ObservableBufferedContentObserver contentObserver = new ObservableBufferedContentObserver(this.timer, 5000);
		contentObserver.getEvent().addObserver(
				new Observer<Void>() {
					@Override
					public void notify(Object sender, Void item) {
						// The buffered event is expected to fire while a wake lock is held.
						WakeLockDetector.assertWakeLocked();

						parent.publish("/carbon/sync");
					}
				});

		registerForSmsMmsChanges(contentObserver);
	}

	/**
	 * Register the content observer
	 * @param contentObserver
	 */
	private void registerForSmsMmsChanges(ContentObserver contentObserver) {
		ContentResolver resolver = parent.configuration.getContext().getContentResolver();

		LOGGER.debug("Registering the Read/Delete Sync Content Observer");

		// With notifyForDescendants false, only changes to the exact URI notify. That is why each
		// URI is registered separately.
		resolver.registerContentObserver(Telephony.Sms.Inbox.CONTENT_URI, false, contentObserver);
		resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, false, contentObserver);
		resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, false, contentObserver);
		resolver.registerContentObserver(Telephony.MmsSms.CONTENT_URI, false, contentObserver);
		try {
			// Only this registration is guarded. If it fails, the error is logged and the other
			// observers stay registered.
			resolver.registerContentObserver(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, false, contentObserver);
		} catch (Exception e) {
			LOGGER.error("Exception registering content observer! " + e);
		}
	}

	private boolean isPhoneReadSyncCompatible() {
		if (!DeviceCarbonUtil.isDeviceRequiresManualReadDeleteSync(application)) return false;
		return true;
	}

	private boolean isReadSyncCompatible() {
		// if the user has not turned us on, don't sync
		if (!parent.configuration.getAccount().isOn()) return false;
		return isPhoneReadSyncCompatible();
	}

	@Override
	public void run(Timeout timeout) throws Exception {
		publish("/carbon/sync", true);
	}
}
