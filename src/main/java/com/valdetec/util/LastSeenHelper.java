package com.valdetec.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class is a thread safe manner to keep track of an integer. Use
 * the isNew to see if a message is newer than a stored value
 * 
 *
 */
public class LastSeenHelper {

	private static final Logger logger = LoggerFactory.getLogger(LastSeenHelper.class);

	/**
	 * Stored lastSeenId, this variable should never be set but only read or
	 * write atomic
	 */
	public int lastSeenId = -1;
	/**
	 * Key used to Store this information to persistent storage
	 */
	public String key;

	public LastSeenHelper() {
	}

	public LastSeenHelper(String key) {
		this.key = key;
	}

	/**
	 * Returns the lastSeenId in memory it this is called before getOrQuery or
	 * set, the ID will not reflect persistent storage
	 * 
	 * @return lastSeenId or -1
	 */
	public int get() {
		// Reads the field without locking and never touches storage.
		return lastSeenId;
	}

	/**
	 * Helper to query and load the persisted Id to memory This is a synchronized
	 * method
	 * 
	 * @param context
	 *          android context used to query persisted storage
	 * @return last seen persisted Id
	 */
	public synchronized int query(Context context) {
		// Returns the stored value only; the in-memory field is not updated.
		return SharedPreferencesManager.getInstance(context).getInt(key);
	}

	/**
	 * Checks to see if the passed Id is newer than the persisted Id
	 * 
	 * @param context
	 * @param testId
	 * @return true if the persisted Id is less than the passed in Id
	 */
	public synchronized boolean isNew(Context context, int testId) {
		boolean returnVal = false;
		int lastSeenId = getOrQuery(context);
		// -1 means nothing is stored yet. The first id seen is recorded and reported as not new.
		if (lastSeenId == -1) {
			set(context, testId); // update persisted storage
		}
		else {
			returnVal = lastSeenId < testId;
		}
		return returnVal;
	}

	/**
	 * Returns the lastSeenId from memory, or loads it from persistent storage
	 * if it was not previously set
	 * 
	 * @param context
	 * @return newest known most lastSeenId or -1
	 */
	public synchronized int getOrQuery(Context context) {
		int lastId = -1;

		// -1 also means "not loaded", so while storage holds -1, every call queries storage again.
		if (lastSeenId == -1) {
			// We don't already have it
			lastSeenId = query(context);
			lastId = lastSeenId;
		}
		else {
			lastId = lastSeenId;
		}
		return lastId;
	}

	/**
	 * This sets the stored lastSeenID to the passed in ID and will persistently
	 * store it Would be recommended to isNew before setting if the desire is to
	 * only store newer Ids
	 * 
	 * @param context
	 * @param lastSeenId
	 */
	public synchronized void set(Context context, int lastSeenId) {
		// Storage and memory are both updated under the same lock, so the other synchronized
		// methods see them together.
		SharedPreferencesManager.getInstance(context).putInt(key, lastSeenId);
		this.lastSeenId = lastSeenId;
		logger.debug("Setting lastSeenId to " + lastSeenId);
	}

}
