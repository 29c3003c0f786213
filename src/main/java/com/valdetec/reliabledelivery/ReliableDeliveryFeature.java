/*
 * Runs a database-backed retry queue for delivery requests over pub/sub topics. Enqueue inserts a
 * row and triggers a flush. A flush picks the earliest retryable row for any strategy and then
 * either deletes it as expired or marks it retrying and publishes it for transmit. Transmit
 * reloads the row, rejects expired or already-running requests, stamps the last retry time and
 * forwards the request to a per-strategy send topic. A success event deletes the row, resets the
 * shared attempt counter and flushes again; a failure event either drops the request or marks it
 * and schedules a retry, and the scheduler's completion comes back through notify as another
 * flush.
 */
package com.valdetec.reliabledelivery;

import android.content.ContentProviderClient;

import com.valdetec.events.Observer;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.reliable.retry.ExponentialBackoffRetryStrategy;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.StringUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableDeliveryFeature extends Feature<AndroidConfiguration> implements Observer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryFeature.class);

    private static final String FLUSH_ACTION = "com.valdetec.reliabledelivery.FLUSH";
    /**
     * Used as the strategy filter in doFlush, so the earliest-retryable query is not narrowed to
     * one strategy.
     */
    private static final String WILD_CARD = "%";
    /**
     * Topic that receives the exception whenever a success or failure handler cannot resolve or
     * update its request.
     */
    private static final String FAILURE_URI = "/delivery/send/error";

    public static final UriAgent DELIVERY_TRANSMIT = new UriAgent("/delivery/transmit");
    public static final UriAgent DELIVERY_ENQUEUE = new UriAgent("/delivery/enqueue");

    /**
     * 1000 * 60 * 60 * 9 = 32,400,000 ms; it is static, so changing it affects every instance and
     * every isExpired check.
     */
    protected static long expireTimeMillis = 1000 * 60 * 60 * 9; // 9 hours

    @Inject
    private android.app.Application application;
    @Inject
    private Scheduler scheduler;

    /**
     * One counter shared by all requests, not kept per request: each scheduled retry increments it
     * and any success resets it to 0, so backoff grows across consecutive failures of different
     * requests.
     */
    private int retryAttemptCount;

    private RetryStrategy retryStrategy = new ExponentialBackoffRetryStrategy(1000, 2.0);

    @Override
    protected void onInit() {
        // Replaces the injected scheduler with a scoped wrapper before registering the completion
        // observer, so later schedule calls and completions both go through the wrapper; each
        // fired schedule arrives in notify.
        scheduler = new ScopedScheduler(scheduler, "reliable-delivery|");
        scheduler.onScheduleComplete(this);

        subscribe(DELIVERY_TRANSMIT, doTransmit);
        subscribe(DELIVERY_ENQUEUE, doEnqueue);
        // Explicit flushes, the flush intent and both connectivity-up topics all run the same
        // doFlush handler.
        subscribe("/delivery/flush", doFlush);
        subscribe("/intent/received/" + FLUSH_ACTION, doFlush);
        subscribe("/network/connectivity/up", doFlush);
        subscribe("/failure/delivery/send", updateDatabaseOnFailure);
        subscribe("/success/delivery/send", nukeFromDatabaseOnSuccess);
        subscribe("/android/network/up", doFlush);
    }

    /**
     * Errors here are only logged, and zero deleted rows is tolerated because the row may already
     * be gone; the flush that called it continues either way.
     */
    private void deleteExpired(ReliableDeliveryRequest request) {
        LOGGER.info("Deleting expired retry request: " + request.id);
        try {
            int deletedRows = ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(
                    ((AndroidConfiguration) ((Application) parent).configuration).context, request.id);
            if (deletedRows == 0) {
                LOGGER.warn("0 rows deleted; already deleted?");
            }
        } catch (Exception exception) {
            LOGGER.error("Exception deleting request; already deleted?", exception);
        }
    }

    /**
     * Compares creation time with now minus expireTimeMillis; with the 9-hour default, a request
     * created 10 hours ago is expired and one created 8 hours ago is not.
     */
    protected static boolean isExpired(ReliableDeliveryRequest request) {
        return request.dateCreated.getTime() < (System.currentTimeMillis() - expireTimeMillis);
    }

    private synchronized void onSuccess(ReliableDeliveryRequest request) {
        LOGGER.debug(String.format("Request [%s] succeeded", request));

        // Resetting here makes the next failure, of any request, start again from attempt 1.
        retryAttemptCount = 0;

        // Flushes immediately so the next queued request is sent without waiting for a schedule or
        // network event.
        publish("/delivery/flush");
    }

    private synchronized void scheduleRetry(ReliableDeliveryRequest request) {
        // Incremented before the interval is computed, so the first retry asks the strategy for
        // attempt 1.
        retryAttemptCount++;

        // The strategy's value for this attempt count is passed to FutureDateUtil as a millisecond
        // offset from now.
        Date retryDate = FutureDateUtil.inFuture(retryStrategy.retryIntervalInSeconds(retryAttemptCount), TimeUnit.MILLISECONDS);

        LOGGER.error(String.format("Request [%s] has failed. Scheduling retry at [%s]", request, retryDate));

        // Scheduled under the request's strategy name; when it fires, notify publishes a flush
        // with that name as the payload.
        scheduler.schedule(request.getStrategy(), retryDate);
    }

    private void fail(ReliableDeliveryRequest request) {
        // A request without a failure URI fails silently; otherwise the request itself is the
        // event payload.
        if (!StringUtil.isNullOrEmpty(request.getFailureUri())) {
            publish(request.getFailureUri(), request);
        }
    }

    /**
     * Ids -1 and 0 are rejected as untracked. The stored row is loaded, and a missing row (for
     * example, a second success for the same id) throws IllegalStateException. The row is then
     * deleted, and the stored copy is returned so callers read database fields such as successUri
     * rather than the event's copy.
     */
    private synchronized ReliableDeliveryRequest getAndNukeFromDatabase(ReliableDeliveryRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }

        // YOU GOT NOTHING
        if (request.id == -1 || request.id == 0) {
            LOGGER.error("You didn't pass in an ID but we require one in extras[0]. We will assume this is an untracked.");
            throw new NullPointerException("request");
        }

        ReliableDeliveryRequest dbRequest = ReliableDeliveryRequestParameterizedPreparedQuery.getById(
                ((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request.id);
        if (dbRequest == null) {
            LOGGER.error("No existing reliable delivery request exists. Did we try to send twice? " + request.id);
            throw new IllegalStateException("Null reliable delivery request!");
        }

        int deletedRows = ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(
                ((AndroidConfiguration) ((Application) parent).configuration).context, dbRequest.id);
        if (deletedRows == 0) {
            LOGGER.warn("No reliable delivery request was deleted. We may have left a hanger.");
        }

        LOGGER.debug("Deleted reliable delivery request with id: " + request.id);
        return dbRequest;
    }

    /**
     * Reloads the latest row, sets retrying and writes it back. A missing row or a failed update
     * throws, and the failure handler catches that, reports it and schedules no retry.
     */
    private synchronized ReliableDeliveryRequest getAndUpdateDatabase(ReliableDeliveryRequest request) {
        long id = request.id;
        ReliableDeliveryRequest oldRds = getFromDatabase(request);
        if (oldRds == null) {
            throw new IllegalStateException("No existing reliable delivery request exists. Did we try to send twice? " + id);
        }

        oldRds.retrying = true;

        boolean updated = ReliableDeliveryRequestParameterizedPreparedQuery.update(
                ((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), oldRds);
        if (!updated) {
            throw new IllegalStateException("No reliable delivery request was updated. We may get into a bad state where a retry will never happen!");
        }

        return oldRds;
    }

    /**
     * Grab the request from the database. It's possible we modified it already, so we get the 'latest' copy.
     */
    private synchronized ReliableDeliveryRequest getFromDatabase(ReliableDeliveryRequest request) {
        // Unlike getAndNukeFromDatabase, id -1 is only logged and id 0 is not checked, so the
        // lookup still runs and may return null; each caller checks for null itself.
        if (request == null) {
            throw new NullPointerException("request");
        }

        // YOU GOT NOTHING
        if (request.id == -1) {
            LOGGER.error("You didn't pass in an ID but we require one in extras[0]. We will assume this is an untracked.");
        }

        ReliableDeliveryRequest dbRequest = ReliableDeliveryRequestParameterizedPreparedQuery.getById(
                ((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request.id);
        return dbRequest;
    }

    @Override
    public void notify(Object sender, Object item) {
        if (item instanceof String && !StringUtil.equals((String) item, "retry")) {
            publish("/delivery/flush", item);
        } else {
            publish("/delivery/flush");
        }
    }

    private Callback doFlush = new Callback() {
        @Override
        public void notify(String topic, EventData item) throws Exception {
            final String strategy = WILD_CARD;
            ReliableDeliveryRequest request;
            // Selection, the expiry check and marking the row retrying all run under the feature's
            // monitor, so the other handlers on this feature cannot interleave between picking a
            // row and marking it.
            synchronized (ReliableDeliveryFeature.this) {
                try {
                    request = ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(
                            application.getContentResolver(), strategy);
                } catch (IllegalStateException ex) {
                    LOGGER.error("");
                    LOGGER.error("Could not query reliable delivery table; table not available? ", ex);
                    LOGGER.debug("Recreating table...");
                    ContentProviderClient contentProviderClient = application.getContentResolver().acquireContentProviderClient(
                            "com.valdetec.reliabledelivery.ReliableDeliveryRequestContentProvider");
                    ReliableDeliveryRequestContentProvider localContentProvider =
                            (ReliableDeliveryRequestContentProvider) contentProviderClient.getLocalContentProvider();
                    localContentProvider.recreateTable();
                    contentProviderClient.release();
                    return;
                }
                // Null means no row is retryable; if rows still exist (for example, all marked
                // retrying), a "retry" is scheduled 30 seconds out and returns through notify as a
                // plain flush.
                if (request == null) {
                    // nothing to deliver. quiet out.
                    // check count for all requests.
                    int count = ReliableDeliveryRequestParameterizedPreparedQuery.getCount(application.getContentResolver());
                    if (count > 0) {
                        scheduler.schedule("retry", FutureDateUtil.in30Seconds());
                    }
                } else if (isExpired(request)) {
                    deleteExpired(request);
                    // Flushing again moves on to the next row, so a backlog of expired rows is
                    // removed one per flush.
                    parent.publish("/delivery/flush");
                } else {
                    LOGGER.debug("Transmitting request with id: " + request.id);
                    // Setting retrying on the published copy matters: doTransmit captures this
                    // flag before reloading, so a request coming from a flush is not rejected as
                    // already retrying.
                    request.setRetrying(true);
                    ReliableDeliveryRequestParameterizedPreparedQuery.update(application.getContentResolver(), request);
                    parent.publish("/delivery/transmit", request);
                }
            }
        }
    };

    private Callback nukeFromDatabaseOnSuccess = new Callback() {
        @Override
        public void notify(String topic, EventData event) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class,event);

            // can we assert if this is our kinda request?
            if (request == null) {
                Exception exception = new NullPointerException("request!");
                LOGGER.error(exception.getMessage(), exception);
                parent.publish(FAILURE_URI, exception);
                throw exception;
            }

            synchronized (ReliableDeliveryFeature.this) {
                try {
                    // If the id is invalid or the row is already gone, the error is reported and
                    // the handler stops, so the attempt counter is not reset and no success is
                    // published.
                    request = getAndNukeFromDatabase(request);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                    parent.publish(FAILURE_URI, e);
                    return;
                }
            }

            // Called outside the synchronized block; onSuccess takes the same monitor itself.
            onSuccess(request);

            EventDataUtil.succeed(parent, topic, event, DELIVERY_TRANSMIT);

            // The request's own success topic is published only after the row is deleted and the
            // transmit success is reported.
            if (!StringUtil.isNullOrEmpty(request.successUri)) {
                // notify the request's success uri
                parent.publish(request.successUri);
            }
        }
    };

    private Callback updateDatabaseOnFailure = new Callback() {
        @Override
        public void notify(String topic, EventData event) throws Exception {
            // The request is expected at extra 0 and an optional cause at extra 1; a null cause
            // takes the retry path.
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class,event,0);
            Throwable throwable = EventDataUtil.getExtra(Throwable.class,event,1);

            if (request == null) {
                Exception exception = new NullPointerException("request!");
                LOGGER.error(exception.getMessage(), exception);
                parent.publish(FAILURE_URI, exception);
                throw exception;
            }

            synchronized (ReliableDeliveryFeature.this) {
                if (throwable != null) {
                    // A non-retryable cause removes the row and notifies the request's failure
                    // URI; the return skips the retry and the final transmit failure event.
                    if (throwable instanceof NonRetryableRuntimeException) {
                        try {
                            request = getAndNukeFromDatabase(request);
                            fail(request);
                            return;
                        } catch (Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                            parent.publish(FAILURE_URI, e);
                            return;
                        }
                    }
                }
                try {
                    // Otherwise the row is kept and marked retrying; if that update fails, nothing
                    // is scheduled and the transmit failure event is not published.
                    request = getAndUpdateDatabase(request);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage() + e);
                    parent.publish(FAILURE_URI, e);
                    return;
                }

                scheduleRetry(request);
            }
            // Reached only on the retry path, after the retry is scheduled.
            EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request);
        }
    };

    private Callback doEnqueue = new Callback() {
        @Override
        public void notify(String topic, EventData event) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class,event);

            // On a successful insert, a flush carrying the strategy is published before the
            // enqueue success. On failure, the request's failure URI is notified and the enqueue
            // fails.
            boolean isEnqueued = ReliableDeliveryRequestParameterizedPreparedQuery.insert(
                    ((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request);
            if (isEnqueued) {
                LOGGER.debug("Enqueued request for delivery via strategy: " + request.strategy);
                publish("/delivery/flush", request.getStrategy());

                EventDataUtil.succeed(parent, topic, event, DELIVERY_ENQUEUE, request);
            } else {
                LOGGER.error("Failed to enqueue or verify a reliable delivery request");
                fail(request);

                EventDataUtil.fail(parent, topic, event, DELIVERY_ENQUEUE, request);
            }
        }
    };

    private Callback doTransmit = new Callback() {
        @Override
        public void notify(String topic, EventData event) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class,event);

            // An id of 0 is taken to mean the request was never stored, so transmit fails without
            // touching the database.
            if (request == null || request.id == 0) {
                // fail with error.
                EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request, new IllegalStateException("The request was not saved in DB."));
                return;
            }

            synchronized (ReliableDeliveryFeature.this) {
                // Captured from the event's copy before reloading, because the reloaded row's
                // retrying flag reflects the database, not the caller.
                boolean alreadyExpectedToBeProcessing = request.retrying;

                request = getFromDatabase(request);
                if (request == null) {
                    EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request, new IllegalStateException("The request was not found in DB."));
                    return;
                }

                // An expired request has its row deleted, its failure URI notified and transmit
                // failed with an "Expired request!" exception.
                if (request.isExpired()) {
                    LOGGER.warn("Reliable delivery request expired: " + request.toString());
                    // delete request
                    ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(
                            ((AndroidConfiguration) ((Application) parent).configuration).context, request.id);
                    fail(request);
                    EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request, new IllegalStateException("Expired request!"));
                    return;
                }

                // A stored row already marked retrying, arriving with a copy that was not marked,
                // is treated as a duplicate transmit and rejected.
                if (request.retrying && !alreadyExpectedToBeProcessing) {
                    // fail this request
                    EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request, new IllegalStateException("The request was already retrying"));
                    return;
                }

                // Marks the row retrying and stamps the last retry time before sending; a failed
                // update is only logged and the send still goes out.
                request.retrying = true;

                // Updates the lastRetry date
                request.setLastRetry(new Date());

                boolean isUpdated = ReliableDeliveryRequestParameterizedPreparedQuery.update(
                        ((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request);

                if (!isUpdated) {
                    LOGGER.warn("Update of last retry failed.");
                }

                // Forwarded to "/delivery/send/" plus the strategy; transmit counts as succeeded
                // once this is published, not once delivery completes.
                if (!StringUtil.isNullOrEmpty(request.getStrategy())) {
                    parent.publish("/delivery/send/" + request.getStrategy(), request);

                    EventDataUtil.succeed(parent, topic, event, DELIVERY_TRANSMIT, request);
                } else {
                    LOGGER.error("Had no strategy for reliable delivery to use");

                    // With no strategy, transmit fails but the row stays stored with retrying
                    // already written.
                    EventDataUtil.fail(parent, topic, event, DELIVERY_TRANSMIT, request);
                }
            }
        }
    };
}
