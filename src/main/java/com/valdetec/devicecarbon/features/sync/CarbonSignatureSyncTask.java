package com.valdetec.devicecarbon.features.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Telephony;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonDescriptorUtil;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedPreparedQuery;
import com.valdetec.devicecarbon.signatures.CarbonSignature;
import com.valdetec.devicecarbon.signatures.CarbonSignatureDataProvider;
import com.valdetec.devicecarbon.signatures.queries.MinimalLocalMmsParameterizedPreparedQuery;
import com.valdetec.devicecarbon.signatures.queries.MinimalLocalSmsParameterizedPreparedQuery;
import com.valdetec.util.AndroidCollectionUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares tracked carbon signatures with the device's SMS and MMS tables and turns each
 * difference (read state changed, or message gone) into an UPDATE CarbonDescriptor. The caches
 * last for the life of the instance.
 */
public class CarbonSignatureSyncTask implements Callable<List<CarbonDescriptor>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonSignatureSyncTask.class);

    private Context context;
    private ContentResolver contentResolver;
    private String sessionKey;

    /**
     * Filled by notifyChange. Nothing in this class resets it, so tokens from an earlier call on
     * the same instance are packaged again by later calls.
     */
    private List<ModificationToken> modifiedTokens;

    /**
     * Values for the "tracked" argument of the cache helpers: TRACKED selects the one tracked
     * cache, LOCAL selects the SMS or MMS local cache.
     */
    public static final boolean TRACKED = true;
    public static final boolean LOCAL = false;

    /**
     * Cache
     */
    private CarbonSignatureCache trackedCarbonSignatureCache;
    /**
     * Local rows are cached per type because SMS and MMS come from separate tables, each with its
     * own _id values.
     */
    private CarbonSignatureCache localSmsCarbonSignatureCache;
    private CarbonSignatureCache localMmsCarbonSignatureCache;

    public CarbonSignatureSyncTask(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * STEP 1, check by read
     * For every item in tracked that is marked unread, search for a message in local database that uniquely matches.
     * STEP 1a, figure out what changed. (Just read for now)
     * STEP 1b, package delta into CarbonTag change (only read for now)
     * <p/>
     * STEP 2, check by delete
     * For every item in tracked that is marked as un-delete, search for a message by the unique key. If Null, fire change. If found, do nothing
     * STEP 2a, figure out what changed. (just deleted for now)
     * STEP 2b, package delta into CarbonTag change (only delete for now)
     */
    @Override
    public synchronized List<CarbonDescriptor> call() throws Exception {

        // Order matters: the read step fills the tracked and local caches, and the delete step
        // then reuses those cached local rows instead of querying them again. Both steps only
        // record tokens; the database writes happen in detectModifications.
        checkForReadSynchronization();

        checkForDeleteSynchronization();

        // Returns null, not an empty list, when no change was recorded.
        return detectModifications();
    }

    /**
     * For debugging.
     */
    private void dumpDatabaseToLog() {

        dumpToLog(CarbonSignatureDataProvider.listUnreadCarbonSignatures(context));

        dumpToLog(CarbonSignatureDataProvider.listDeletableCarbonSignatures(context));
    }

    private void dumpToLog(List<CarbonSignature> carbonSignatures) {

        if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
            return;
        }

        for (CarbonSignature carbonSignature : carbonSignatures) {

            LOGGER.debug(">>: " + carbonSignature);
        }
    }

    private void checkForReadSynchronization() {

        List<CarbonSignature> trackedCarbonSignatures = getAllUnreadTrackedCarbonSignatures();

        if (CollectionUtil.isNullOrEmpty(trackedCarbonSignatures)) {
            LOGGER.debug("No tracked unread signatures found");
        } else {

            //find them all! (And store them all)
            List<CarbonSignature> localCarbonSignatures = findLocalMessagesByCarbonSignature(trackedCarbonSignatures);

            if (CollectionUtil.isNullOrEmpty(localCarbonSignatures)) {
                LOGGER.debug("All unread messages were deleted or we couldn't be found");
            } else {

                LOGGER.debug(String.format("Found %s local messages for %s trackedCarbonSignatures.", localCarbonSignatures.size(), trackedCarbonSignatures.size()));

                for (CarbonSignature localCarbonSignature : localCarbonSignatures) {

                    if (localCarbonSignature == null) {
                        continue;
                    }

                    //find the tracked one
                    CarbonSignature trackedCarbonSignature = trackedCarbonSignatureCache.byMessageId.get(localCarbonSignature.messageId);

                    if (trackedCarbonSignature == null) {
                        LOGGER.debug("That's weird, we expected to find " + localCarbonSignature.type + " by id " + localCarbonSignature.messageId + " but couldn't... It's not tracked?");
                    } else {

                        //we found a tracked signature with this messageId - detect changes!
                        if (trackedCarbonSignature.equalsForCarbonSynchronization(localCarbonSignature)) {
                            // no change to notify. No problem.
                        } else {
                            //AH! A change was detected!
                            //well we found it in our list, and it's not null. But it's not equal. So it must have changed. So notify this.

                            notifyChange(trackedCarbonSignature, localCarbonSignature);
                        } // end if(parent/local are not equal)
                    } // end if(track not null)
                } // end for (localCarbonSignatures)
            }
        } // end else (tracked signatures not null or empty)
    }

    private void checkForDeleteSynchronization() {

        //get all tracked signatures
        List<CarbonSignature> trackedCarbonSignatures = getAllTrackedCarbonSignaturesThatMightBeDeleted();

        // if there aren't any tracked carbon signatures, there must not have been any messages sent/received
        if (CollectionUtil.isNullOrEmpty(trackedCarbonSignatures)) {
            LOGGER.error("No tracked signatures found -- no messages sent/received yet?");
            return;
        }
        //get all local signatures
        List<CarbonSignature> localCarbonSignatures = findLocalMessagesByCarbonSignature(trackedCarbonSignatures);

        // An empty local result ends the delete check with no tokens, even when every tracked
        // message is gone from the device.
        if (localCarbonSignatures == null || localCarbonSignatures.size() == 0) {
            LOGGER.error("No local signatures found -- sms db not available?");
            return;
        }
        //then compare sizes
        final int trackedSize = trackedCarbonSignatures.size();
        final int localSize = localCarbonSignatures.size();

        // Only tracked > local reaches the per-message scan. Equal counts are taken as nothing
        // deleted, and more local than tracked is logged and dropped. For example, 10 tracked and
        // 8 local starts the scan, which should find 2 missing.
        if (trackedSize == localSize) {
            LOGGER.debug("The lists are equal, we're assuming no change?");
            return;
        }

        if (trackedSize < localSize) {
            LOGGER.error("Error: Detected LESS messages in tracked db than local. Tracked: " + trackedSize + ", local: " + localSize);
            return;
        }

        if (trackedSize > localSize) {
            LOGGER.warn("Detected more messages in tracked db than local. Tracked: " + trackedSize + ", local: " + localSize);
        }

        //now we can begin... scanning the tracked and find all entries that are missing from the local
        for (CarbonSignature trackedCarbonSignature : trackedCarbonSignatures) {
            if (trackedCarbonSignature == null) {
                continue;
            }

            CarbonSignatureCache localCache = getCorrectCacheByCarbonSignature(LOCAL, trackedCarbonSignature);
            //find it in the local message id
            CarbonSignature localCarbonSignature = CollectionUtil.get(localCache.byMessageId, trackedCarbonSignature.messageId);

            //we didnt find it... DELETE this message!
            if (localCarbonSignature == null) {
                LOGGER.error("We couldn't find message " + trackedCarbonSignature.messageId + " in the local db; it must have been deleted. Notifying change.");

                // A null local side marks the token as a deletion for detectModifications.
                notifyChange(trackedCarbonSignature, null);
            }
        }
    }

    /**
     * Now that we have our modifications... package them into Carbon.
     */
    private List<CarbonDescriptor> detectModifications() {

        List<CarbonDescriptor> result;

        if (CollectionUtil.isNullOrEmpty(modifiedTokens)) {
            LOGGER.debug("Did not detect any changes on sync");
            result = null;
        } else {

            LOGGER.debug("Found " + modifiedTokens.size() + " modification tokens");
            //then we have been notified of changes...

            //package changes
            result = new Vector<>();

            for (ModificationToken token : modifiedTokens) {
                if (token == null) {
                    continue;
                }

                CarbonSignature local = token.local;
                CarbonSignature tracked = token.tracked;

                if (tracked == null) {
                    LOGGER.warn("WHAT ?!??! TRACKED IS NULL!!!?!?!?! HOW DID THIS HAPPEN! " + local);
                    continue;
                }

                // Reloaded by message id so the descriptor is built from the stored row;
                // token.tracked still holds the cached copy, which is compared below.
                tracked = CarbonSignatureDataProvider.getCarbonSignatureByMessageId(context, tracked.messageId);

                // Only MESSAGE_TYPE_INBOX counts as incoming; every other type becomes OUTGOING.
                CarbonTag direction = tracked.direction == Telephony.Sms.MESSAGE_TYPE_INBOX ?
                        CarbonTag.INCOMING :
                        CarbonTag.OUTGOING;

                CarbonDescriptor carbonDescriptor = CarbonDescriptorUtil.createCarbonDescriptor(CarbonAction.UPDATE,
                        direction,
                        tracked.getFriendHandset(),
                        tracked.getBody(),
                        tracked.getHandsetKey(),
                        sessionKey,
                        tracked.getDate());

                // A deletion always carries both the DELETED and READ tags.
                if (local == null) {

                    carbonDescriptor.getCarbonTags().add(CarbonTag.DELETED);
                    carbonDescriptor.getCarbonTags().add(CarbonTag.READ);

                } else if (local.read != tracked.read) {

                    // The tag follows the local value: read 1 gives READ, any other value gives
                    // UNREAD.
                    carbonDescriptor.getCarbonTags().add(local.read == 1 ? CarbonTag.READ : CarbonTag.UNREAD);
                } else {

                    //TODO: support other types of changes
                    LOGGER.warn("Local and Track signature had the same read value");
                }

                if (tracked.isMms()) {

                    carbonDescriptor.getCarbonTags().add(CarbonTag.MMS);
                }

                //if local is null, this will not be accepted, it will be deleted
                if (local == null) {

                    // A deleted message stops being tracked, so later syncs do not report it
                    // again.
                    CarbonSignatureDataProvider.remove(context, tracked);
                } else {

                    //we found local, so lets update our tracked signature with the new values from the local signature
                    //BUT KEEP THE INTERNAL, NOT VALDETEC ASSIGNED REFERENCES LIKE _id
                    tracked.copyValuesFrom(local);

                    //Update the signature
                    CarbonSignatureDataProvider.update(contentResolver, tracked);

                    LOGGER.debug("Updated signature with message id " + tracked.messageId + ", handsetKey: " + tracked.handsetKey + " to be read");

                    // The reload can return a different row than the one that produced the token;
                    // both are then updated so neither keeps the old read value.
                    if (tracked.id != token.tracked.id) {
                        LOGGER.debug("Tracked carbon signature did not match the carbon signature on the modification token. Setting original carbon signature to read as well");
                        token.tracked.copyValuesFrom(local);

                        CarbonSignatureDataProvider.update(contentResolver, token.tracked);
                    }
                }

                LOGGER.debug("Created a carbonDescriptor from sync " + carbonDescriptor.toString());
                result.add(carbonDescriptor);
            }
        }
        return result;
    }

    private void notifyChange(CarbonSignature trackedCarbonSignature, CarbonSignature localCarbonSignature) {

        final ModificationToken token = new ModificationToken(localCarbonSignature, trackedCarbonSignature);
        //Add to ArrayList
        modifiedTokens = (List) CollectionUtil.add(modifiedTokens, token);

        LOGGER.debug(token.toString() + "=CHANGE=>");
    }

    /**
     * Searches the local sms and mms databases for the given signatures, using the cache where possible.
     */
    private List<CarbonSignature> findLocalMessagesByCarbonSignature(List<CarbonSignature> carbonSignatures) {

        if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
            return null;
        }

        // Builds one "_id in (...)" query per table, with one "?" per id and the ids as bound
        // arguments in the same order.
        StringBuilder smsSelectionCommasStringBuilder = null;
        StringBuilder mmsSelectionCommasStringBuilder = null;
        List<String> smsIdList = null;
        List<String> mmsIdList = null;

        ParameterizedPreparedQuery<CarbonSignature> localSmsPreparedQuery = MinimalLocalSmsParameterizedPreparedQuery.getInstance();
        ParameterizedPreparedQuery<CarbonSignature> localMmsPreparedQuery = MinimalLocalMmsParameterizedPreparedQuery.getInstance();

        List<CarbonSignature> alreadyFound = null;

        //to the query we want ? for each.
        int currentSmsIndex = -1;
        int currentMmsIndex = -1;

        for (CarbonSignature carbonSignature : carbonSignatures) {

            if (carbonSignature == null) {
                continue;
            }

            // A signature already in the local cache is reused, so each local message is queried
            // at most once per instance.
            CarbonSignature existingRecord = getFromCacheByMessageId(LOCAL, carbonSignature);

            if (existingRecord != null) {
                //already cached, no need to query it again
                alreadyFound = (List) CollectionUtil.add(alreadyFound, existingRecord);
                continue;
            }

            StringBuilder selectionCommasStringBuilder = null;
            List<String> idList = null;
            int currentIndex;

            // Every signature that isSms rejects goes to the MMS query.
            if (carbonSignature.isSms()) {

                if (smsSelectionCommasStringBuilder == null) {
                    smsSelectionCommasStringBuilder = new StringBuilder();
                }
                if (smsIdList == null) {
                    smsIdList = new ArrayList<>();
                }
                selectionCommasStringBuilder = smsSelectionCommasStringBuilder;
                idList = smsIdList;
                currentIndex = ++currentSmsIndex;
            } else {
                //mms

                if (mmsSelectionCommasStringBuilder == null) {
                    mmsSelectionCommasStringBuilder = new StringBuilder();
                }
                if (mmsIdList == null) {
                    mmsIdList = new ArrayList<>();
                }
                selectionCommasStringBuilder = mmsSelectionCommasStringBuilder;
                idList = mmsIdList;
                currentIndex = ++currentMmsIndex;
            }

            // The first id of each type gets "?" and later ones ", ?"; three SMS ids give "_id in
            // (?, ?, ?)" with three arguments.
            if (currentIndex == 0) {
                selectionCommasStringBuilder.append("?");
            } else {
                selectionCommasStringBuilder.append(", ?");
            }

            idList.add(String.valueOf(carbonSignature.messageId));
        } // end for (carbonSignatures)

        // query for all messages: one mms query, one sms query

        List<CarbonSignature> carbonSignaturesFromLocal = null;
        List<CarbonSignature> cursored;
        String selection;

        // Skipped when every id was already cached; then only alreadyFound is returned.
        if (!CollectionUtil.isNullOrEmpty(mmsIdList)) {
            //hey we found a match for mms...... lets query
            selection = String.format("_id in (%s)", mmsSelectionCommasStringBuilder.toString());
            cursored = CursorUtil.mapList(contentResolver, localMmsPreparedQuery, selection, AndroidCollectionUtil.toStringArray(mmsIdList));

            carbonSignaturesFromLocal = CollectionUtil.addAllEfficient(carbonSignaturesFromLocal, cursored);

            // Query results go into the local cache so the delete scan can find them by messageId.
            putIntoCache(LOCAL, cursored);
        }

        if (!CollectionUtil.isNullOrEmpty(smsIdList)) {
            //hey we found a match for sms!! lets query!!
            selection = String.format("_id in (%s)", smsSelectionCommasStringBuilder.toString());
            cursored = CursorUtil.mapList(contentResolver, localSmsPreparedQuery, selection, AndroidCollectionUtil.toStringArray(smsIdList));

            carbonSignaturesFromLocal = CollectionUtil.addAllEfficient(carbonSignaturesFromLocal, cursored);

            putIntoCache(LOCAL, cursored);
        }

        //combine the queried mms and sms data with the cached results
        return CollectionUtil.addAllEfficient(carbonSignaturesFromLocal, alreadyFound);
    }


    private CarbonSignature getFromCacheByMessageId(boolean tracked, CarbonSignature carbonSignature) {

        CarbonSignatureCache cache = getCorrectCacheByCarbonSignature(tracked, carbonSignature);
        return cache == null ? null : CollectionUtil.get(cache.byMessageId, carbonSignature.messageId);
    }

    /**
     * Loads the tracked carbon signatures that might have been deleted and puts them into the tracked cache.
     */
    private List<CarbonSignature> getAllTrackedCarbonSignaturesThatMightBeDeleted() {

        // Rows are cached as they load, so later lookups by messageId find them.
        List<CarbonSignature> carbonSignatures = CarbonSignatureDataProvider.listDeletableCarbonSignatures(context);

        putIntoCache(TRACKED, carbonSignatures);

        return carbonSignatures;
    }

    private List<CarbonSignature> getAllUnreadTrackedCarbonSignatures() {

        List<CarbonSignature> carbonSignatures = CarbonSignatureDataProvider.listUnreadCarbonSignatures(context);

        putIntoCache(TRACKED, carbonSignatures);

        return carbonSignatures;
    }

    /**
     * Boolean tracked expected.
     */
    private CarbonSignatureCache getCorrectCacheByCarbonSignature(boolean tracked, CarbonSignature carbonSignature) {

        // The type is compared to "sms" ignoring case, and any other non-empty type selects the
        // MMS cache. A null signature or empty type gives null, and putIntoCache then drops the
        // signature.
        return carbonSignature == null || StringUtil.isNullOrEmpty(carbonSignature.type) ? null : getCorrectCacheByCarbonSignature(tracked, StringUtil.equalsIgnoreCase(carbonSignature.type, "sms"));
    }

    /**
     * Boolean tracked expected.
     * boolean sms expected.
     */
    private CarbonSignatureCache getCorrectCacheByCarbonSignature(final boolean tracked, final boolean sms) {

        CarbonSignatureCache carbonSignatureCache;

        // When tracked is true the sms flag is ignored and the single tracked cache is used. Each
        // cache is created on first request.
        if (tracked) {

            if (trackedCarbonSignatureCache == null) {
                trackedCarbonSignatureCache = new CarbonSignatureCache();
            }

            carbonSignatureCache = trackedCarbonSignatureCache;
        } else if (sms) {
            if (localSmsCarbonSignatureCache == null) {
                localSmsCarbonSignatureCache = new CarbonSignatureCache();
            }

            carbonSignatureCache = localSmsCarbonSignatureCache;
        } else {
            if (localMmsCarbonSignatureCache == null) {
                localMmsCarbonSignatureCache = new CarbonSignatureCache();
            }

            carbonSignatureCache = localMmsCarbonSignatureCache;
        }

        return carbonSignatureCache;
    }

    private void putIntoCache(boolean tracked, List<CarbonSignature> carbonSignatures) {

        if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
            return;
        }

        for (CarbonSignature carbonSignature : carbonSignatures) {

            putIntoCache(tracked, carbonSignature);
        }
    }

    private void putIntoCache(boolean tracked, CarbonSignature carbonSignature) {

        CarbonSignatureCache carbonSignatureCache = getCorrectCacheByCarbonSignature(tracked, carbonSignature);

        if (carbonSignatureCache != null) {
            carbonSignatureCache.put(carbonSignature);
        }
    }

    /**
     * Descriptors built by call carry whatever key is set at that moment, or null if it was never
     * set.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Pairs a local signature with its tracked one. A null local means the message was deleted.
     */
    class ModificationToken {
        public CarbonSignature local;
        public CarbonSignature tracked;

        public ModificationToken(CarbonSignature local, CarbonSignature tracked) {
            this.local = local;
            this.tracked = tracked;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null || !(object instanceof ModificationToken)) {
                return false;
            }

            //so here's what we'll do, if either local or other is null they are not equal, they are both either null or both not null
            //if they are both not null, check's IDs.. and if they are equal then true

            ModificationToken other = (ModificationToken) object;

            // Two tokens are equal when each side is either null in both or has the same messageId
            // in both. hashCode is not overridden.
            return ((other.local != null && this.local != null) ? other.local.messageId == this.local.messageId : other.local == null && this.local == null)
                    && ((other.tracked != null && this.tracked != null) ? other.tracked.messageId == this.tracked.messageId : other.tracked == null && this.tracked == null);
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            if (tracked != null) {
                stringBuilder.append(String.format("(tracked: %s)", tracked.toString()));
            } else {
                stringBuilder.append("(tracked: null)");
            }

            stringBuilder.append("->");

            if (local != null) {
                stringBuilder.append(String.format("(local: %s)", local.toString()));
            } else {
                stringBuilder.append("(local: null)");
            }

            return stringBuilder.toString();
        }
    }

    /**
     * byMessageId keeps the last signature put for each id, and byHandsetKey keeps all of them per
     * key. unread gains an entry on every put, so putting the same unread signature twice lists it
     * twice. All three start null and are created on the first put.
     */
    class CarbonSignatureCache {
        Map<String, List<CarbonSignature>> byHandsetKey = null;
        Map<Integer, CarbonSignature> byMessageId = null;
        List<CarbonSignature> unread = null;

        public void put(List<CarbonSignature> carbonSignatures) {
            if (CollectionUtil.isNullOrEmpty(carbonSignatures)) {
                return;
            }

            for (CarbonSignature carbonSignature : carbonSignatures) {

                put(carbonSignature);
            }
        }

        public void put(CarbonSignature carbonSignature) {
            if (carbonSignature == null) {

                return;
            }

            if (carbonSignature.isUnread()) {
                unread = (List) CollectionUtil.add(unread, carbonSignature);
            }

            // A later put with the same messageId replaces the earlier entry.
            byMessageId = AndroidCollectionUtil.put(byMessageId, carbonSignature.messageId, carbonSignature);

            if (!StringUtil.isNullOrEmpty(carbonSignature.handsetKey)) {

                byHandsetKey = AndroidCollectionUtil.putNestedList(byHandsetKey, carbonSignature.handsetKey, carbonSignature);
            }
        }
    }
}
