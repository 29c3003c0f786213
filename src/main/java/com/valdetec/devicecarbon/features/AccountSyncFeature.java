/*
 * Registers a single Android account of its own type on the contacts authority and pages cloud
 * contacts into the local contacts store under it. Event-bus callbacks drive everything: app start
 * and authentication add the account once, explicit add and remove requests act on it, and sync
 * requests page through the client in steps of LIMIT and hand each page to a work runnable. The
 * settings store holds the shared state: ACCOUNT_ADDED marks registration and LAST_CONTACT_SYNC
 * holds the last sync time in milliseconds. Adding and removing both require a session key and the
 * feature being on.
 */
package com.valdetec.devicecarbon.features;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valdetec.android.util.ContactManager;
import com.valdetec.api.ValdetecClient;
import com.valdetec.api.dto.Contact;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.important.Scheduler;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.FaceEcoUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one Android account of the Valdetec type registered, which the contacts sync is tied to.
 * Also pages cloud contacts into the local contacts store.
 */
public class AccountSyncFeature extends Feature<DeviceCarbonConfiguration> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AccountSyncFeature.class);
	
	private static final String VALDETEC_ACCOUNT_TYPE = "com.valdetec.account";
	private static final String AUTHORITY = "com.android.contacts";
	public static final String INITIAL_SYNC_EXECUTOR = "initial-sync";
	private static final int LIMIT = 25;
	
	/**
	 * 43200 minutes, that is 30 days between unforced syncs.
	 */
	private static final long SYNC_INTERVAL_IN_MINUTES = 60 * 24 * 30;	
	private static final int SECONDS_IN_ONE_DAY = 60 * 60 * 24;
	private static long MILLISECONDS_IN_ONE_MINUTE = 60 * 1000;
	/**
	 * Static and set on first use by getOrCreateAccount, so the name used at that moment stays for
	 * the rest of the process.
	 */
	private static volatile Account account;
	private static String mobileNumber;
	
	@Inject
	@Named("settings")
	KeyValueStore<String, String> settings;
	@Inject
	@Named("preferences")
	KeyValueStore<SignalServicePreferences, String> preferences;
	@Inject
	Scheduler scheduler;
	
	@Inject 
	android.app.Application application;
	
	private Callback addAccountIfNeeded = new Callback() {
		@Override
		public void notify(String s, EventData eventData) throws Exception {
			// If the already added and we're not overriding this request from the UI	
			if (alreadyAdded() && !override(eventData)) {
				LOGGER.debug("Not attempting to add Account for Sync - already added.");
				return;
			}
			
			// Only attempt to add the account if device carbon is on!
			if (!enabled()) {
				LOGGER.debug("Not attempting to add Account for Sync; no session key or not enabled.");
				return;
			}
			
			LOGGER.debug("Adding Android Account for Valdetec!");
			Account account = getOrCreateAccount();
			AccountManager am = AccountManager.get(((DeviceCarbonConfiguration) ((Application) parent).configuration).getContext());
		
			// The AccountManager is still asked for an existing account of this type, since the
			// settings flag can be missing while the account exists.
			if (getRegisteredValdetecAccount(am) != null) {
				LOGGER.warn("Found existing registered account for Valdetec, not adding new.");
			} else {
				boolean result = am.addAccountExplicitly(account, "PASSWORD_PLACEHOLDER", null);
				
				if (result) {
					LOGGER.debug("Android Account added for Valdetec!");
					
					// This flag is what alreadyAdded checks, so later start or authenticate events
					// stop at the first guard.
					settings.put("ACCOUNT_ADDED", "true");
					
					// Marks the account syncable for contacts, lets the system sync it
					// automatically and asks for a periodic sync every 86400 seconds.
					ContentResolver.setIsSyncable(account, AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
					ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), SECONDS_IN_ONE_DAY);
				} else {
					LOGGER.error("Account not added!");
				}
			}
			
		}
	};
	
	/**
	 * Bypasses only the settings flag; the enabled check and the registered-account check in
	 * addAccountIfNeeded still apply.
	 */
	private Callback addAccount = new Callback() {

		@Override
		public void notify(String s, EventData eventData) throws Exception {
			// With this method on the event bus, we can feel safe "overriding" the "already added" check in the above method.
			addAccountIfNeeded.notify(s, new EventData(true));
		}
		
	};
	
	private Callback removeAccount = new Callback() {

		@Override
		public void notify(String s, EventData eventData) throws Exception {
			// Only attempt to remove the account if device carbon is on!
			if (!enabled()) {
				LOGGER.debug("Not attempting to add Account for Sync; no session key or not enabled.");
				return;
			}
			
			LOGGER.debug("Removing Android Account for Valdetec!");
			final Account account = getOrCreateAccount();
			final AccountManager am = AccountManager.get(((DeviceCarbonConfiguration) ((Application) parent).configuration).getContext());
		
			if (getRegisteredValdetecAccount(am) == null) {
				LOGGER.warn("No registered account for Valdetec, cannot remove.");
			} else {
				
				// Removal runs on a new thread with its own Looper so the Handler created there
				// can deliver the AccountManager callback without tying up the caller.
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							Handler handler = new Handler();
							AccountManagerCallback<Boolean> accountManagerCallback = new AccountManagerCallback<Boolean>() {
								@Override
								public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
									LOGGER.debug("Callback!" + booleanAccountManagerFuture);
									// Quitting the looper ends Looper.loop below and lets the
									// thread finish.
									Looper.myLooper().quit();
								}
							};

							AccountManagerFuture<Boolean> result = am.removeAccount(account, accountManagerCallback, handler);
							// getResult blocks this thread until the removal has finished; only
							// after that does the loop start and run the queued callback.
							LOGGER.debug("Result: " + result.getResult());

							Looper.loop();
						} catch (Exception ex) {
							LOGGER.error("Exception: " + ex);
						}
					}
				};
				t.start();
			}
			
		}
		
	};
	
	private Callback sync = new Callback() {
		
		@Override
		public void notify(String s, EventData eventData) throws Exception {
			// The first event value forces a sync; because the check short-circuits, a forced sync
			// never calls shouldSyncNow and so does not stamp the sync time there.
			boolean forceRefresh = EventDataUtil.getBoolean(eventData, 0);
			// Read before shouldSyncNow, which stamps the current time when it returns true, so
			// the earlier value can be restored if the first page fails.
			String previousSync = settings.get("LAST_CONTACT_SYNC");
			
			if (!forceRefresh && !shouldSyncNow()) {
				String lastSynced = settings.get("LAST_CONTACT_SYNC");
				LOGGER.debug("Not time to sync yet. Last synced: " + lastSynced);
				return;
			}
			
			AccountManager am = AccountManager.get(((DeviceCarbonConfiguration) ((Application) parent).configuration).getContext());

			if (getRegisteredValdetecAccount(am) == null) {
				LOGGER.warn("No registered account for Valdetec, cannot sync.");
			} else {
				ValdetecClient client = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getValdetecClient();
				List<Contact> contacts;
				int offset = 0;
				try {
					contacts = client.listContacts(offset, LIMIT);
				} catch (Exception e) {
					// the first page never arrived, so the earlier sync time is put back
					settings.put("LAST_CONTACT_SYNC", previousSync == null ? "" : previousSync);
					throw e;
				}
				
				// page through the cloud contacts until an empty page comes back
				while (CollectionUtil.exists(contacts)) {
					// Each page is handed off as a runnable, so pages may still be processing
					// after this loop ends.
					syncContacts(contacts);
					offset += LIMIT;
					// An exception from a later page propagates and leaves the sync time as
					// already stamped. Example: with 60 contacts, pages come back at offsets 0, 25
					// and 50 holding 25, 25 and 10 contacts, and offset 75 returns the empty page
					// that ends the loop.
					contacts = client.listContacts(offset, LIMIT);
				}
			}			
		}
		
	};

	/**
	 * Returns true only when the event's extra is a Boolean true; null or any other type gives
	 * false.
	 */
	private boolean override(EventData eventData) {
		Object extra = EventDataUtil.getExtra(eventData);
		
		if (extra != null && extra instanceof Boolean) {
			return (Boolean)extra;
		}
		
		return false;
	}

	
	@Override
	protected void onInit() {
		// Anytime the app gets started, we want to add a valdetec android account
		// This is bound to happen a bunch, but the call will no-op if we've ALREADY added the account.
		subscribe("/app/started", addAccountIfNeeded);
		
		subscribe("/account/authenticated", addAccountIfNeeded);
		
		subscribe("/account/add", addAccount);
		subscribe("/account/remove", removeAccount);
		subscribe("/account/contact/sync", sync);
		subscribe("/intent/received/com.valdetec.account.SYNC", sync);
	}
	
	/**
	 * Runs on whatever handles /work/execute: contacts are filtered and paired with an optional
	 * face image, then written in one ContactManager call, and LAST_CONTACT_SYNC is restamped
	 * after every page.
	 */
	private void syncContacts(final List<Contact> contacts) {
		publish("/work/execute", new Runnable() {
			@Override
			public void run() {
				LOGGER.debug("Syncing " + contacts.size() + " contacts from the cloud!");

				Map<Contact, byte[]> syncMap = new HashMap<Contact, byte[]>();
				if (CollectionUtil.exists(contacts)) {
					for (Contact contact : contacts) {
						// if the contact doesn't have a valid mobile number, don't save it locally
						if (!isValidPhoneNumber(contact)) {
							LOGGER.debug("Not syncing contact with invalid phone number: " + getContactDetails(contact));
							continue;
						}
						
						// if the first and last name are null or empty pull from face eco
						if (StringUtil.isNullOrEmpty(contact.getFirstName()) && StringUtil.isNullOrEmpty(contact.getLastName())) {
							LOGGER.debug("Incomplete first and last name for contact: " + contact.getMobileNumber() + "; checking face eco...");

							setContactNameFromFaceEco(contact);

							// if the contact still doesn't have a first and last name, don't save it locally
							if (StringUtil.isNullOrEmpty(contact.getFirstName()) && StringUtil.isNullOrEmpty(contact.getLastName())) {
								LOGGER.warn("Incomplete first and last name for contact: " + contact.getMobileNumber() + ". No faceEco either so not saving contact!");
								continue;
							}
						}

						byte[] contactImage = null;
						try {
							// A failed image lookup is logged and the contact is still synced with
							// a null image.
							contactImage = FaceEcoUtil.getFaceImage(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(), contact.getMobileNumber(), true);
						} catch (Exception e) {
							LOGGER.warn("Exception loading face eco image! " + e);
						}

						LOGGER.debug("Processing contact: " + getContactDetails(contact));
						syncMap.put(contact, contactImage);
					}

					// Runs even when every contact was filtered out, passing an empty map.
					ContactManager.syncContacts(((DeviceCarbonConfiguration) ((Application) parent).configuration).context, getOrCreateAccount(), syncMap);
					updateLastSyncTime();
				}
			}
		});
	}

	private static String getContactDetails(Contact contact) {
		return contact.getFirstName() + " " + contact.getLastName() + ": " + contact.getMobileNumber();
	}

	/**
	 * Each name part is replaced only when the lookup returns a non-empty value, so a missing
	 * first or last name leaves that field as it was.
	 */
	private void setContactNameFromFaceEco(Contact contact) {
		String firstName = FaceEcoUtil.getFaceFirstName(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(), contact.getMobileNumber());
		if (StringUtil.exists(firstName)) {
			contact.setFirstName(firstName);
		}

		String lastName = FaceEcoUtil.getFaceLastName(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey(), contact.getMobileNumber());
		if (StringUtil.exists(lastName)) {
			contact.setLastName(lastName);
		}
	}

	/**
	 * Rejects null contacts, empty numbers and numbers containing a colon or comma before applying
	 * the short-code rule.
	 */
	private static boolean isValidPhoneNumber(Contact contact) {
		return contact != null
				&& StringUtil.exists(contact.getMobileNumber())
				&& !StringUtil.contains(contact.getMobileNumber(), ":")
				&& !StringUtil.contains(contact.getMobileNumber(), ",")
				&& isValidContactShortCode(contact.getMobileNumber());
	}

	/**
	 * Numbers starting with "20000" are rejected except the exact values "20000" and "20000001";
	 * every other number passes.
	 */
	private static boolean isValidContactShortCode(String phoneNumber) {
		// if not in a known short code range
		return !StringUtil.startsWith(phoneNumber, "20000") // short code range
				|| StringUtil.equals(phoneNumber, "20000")
				|| StringUtil.equals(phoneNumber, "20000001");
	}
	
	/**
	 * Double-checked creation on the volatile static field: the first caller builds the account
	 * from getAccountName, and every later call returns that same instance.
	 */
	private Account getOrCreateAccount() {
		if (account == null) {
			synchronized (this) {
				if (account == null) {
					account = new Account(getAccountName(), VALDETEC_ACCOUNT_TYPE);
				}
			}
		}
		
		return account;
	}
	
	/**
	 * Returns the first account of the Valdetec type, or null if there is none.
	 */
	private static Account getRegisteredValdetecAccount(AccountManager am) {
		Account result = null;
		Account[] accounts = am.getAccountsByType(VALDETEC_ACCOUNT_TYPE);
		
		if (accounts.length > 0) {
			result = accounts[0];
		}
		
		return result;
	}
	
	private String getAccountName() {
		// The number is cached in a static field once it is non-empty; an empty value is fetched
		// again on the next call.
		if (StringUtil.isNullOrEmpty(mobileNumber)) {
			mobileNumber = ((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getMobileNumber();
		}

		return mobileNumber;
	}
	
	/**
	 * Both a session key and the device-carbon setting must be present.
	 */
	protected boolean enabled() {
		return hasSessionKey() && DeviceCarbonUtil.isDeviceCarbonOn(application, settings);
	}
	
	private boolean hasSessionKey() {
		return StringUtil.exists(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount().getSessionKey());
	}
	
	public boolean alreadyAdded() {
		return StringUtil.exists(settings.get("ACCOUNT_ADDED"));
	}
	
	/**
	 * Returns false until a signal-server client id is stored, whatever the sync time. When it
	 * returns true it also stamps the current time, so calling it changes LAST_CONTACT_SYNC.
	 */
	public boolean shouldSyncNow() {
		boolean result = false;
		
		String lastSynced = settings.get("LAST_CONTACT_SYNC");
        String clientId = preferences.get(SignalServicePreferences.SUBSCRIBED_CLIENT_ID);

		if (!StringUtil.exists(clientId)) {
			LOGGER.warn("Not syncing contacts, waiting for signal server connection");
			// don't sync contacts until we have connected to signal
			return false;
		}
		
		if (StringUtil.isNullOrEmpty(lastSynced)) {
			result = true;
			updateLastSyncTime();
		} else {
			// Elapsed minutes are truncated: a sync stamped 43199.9 minutes ago gives 43199 and no
			// sync; at 43200 minutes (30 days) it returns true.
			long millis = System.currentTimeMillis() - Long.valueOf(lastSynced);
			long result2 = millis / MILLISECONDS_IN_ONE_MINUTE; // minutes
			
			if (result2 < SYNC_INTERVAL_IN_MINUTES) {
				result = false;
			} else {
				result = true;
				updateLastSyncTime();
			}
		}
		
		return result;
	}
	
	private void updateLastSyncTime() {
		settings.put("LAST_CONTACT_SYNC", String.valueOf(System.currentTimeMillis()));
	}

}
