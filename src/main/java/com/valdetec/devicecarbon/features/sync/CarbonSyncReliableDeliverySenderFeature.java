package com.valdetec.devicecarbon.features.sync;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.concurrency.WakeLockDetector;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.connection.CarbonConnection;
import com.valdetec.devicecarbon.connection.CarbonConnectionRequest;
import com.valdetec.devicecarbon.connection.ConnectionManager;
import com.valdetec.devicecarbon.connection.FallbackConnectionWorkUnit;
import com.valdetec.devicecarbon.connection.SmsCarbonConnection;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.workunit.CollectionWorkUnitObserverAdapter;
import com.valdetec.workunit.WorkUnitObserver;
import com.valdetec.workunit.WorkUnitObserverAdapter;
import com.valdetec.workunit.WorkUnitObserverBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends carbon-sync delivery requests in batches, with at most one work unit in flight. Requests
 * that arrive while one runs are queued and sent together once it finishes.
 */
public class CarbonSyncReliableDeliverySenderFeature<T extends DeviceCarbonConfiguration> extends Feature<T> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonSyncReliableDeliverySenderFeature.class);

    @Inject
    ConnectionManager connectionManager;

    /**
     * Changed only under PROCESSING_LOCK. It is true from the moment a batch is taken until
     * CLEAN_UP_OBSERVER fires or no work unit could be built.
     */
    private volatile boolean processing = false;

    private volatile Queue<CarbonConnectionRequest> queuedWork;
    private volatile FallbackConnectionWorkUnit workUnit;

    private final Object PROCESSING_LOCK = new Object();

    private static final UriAgent URI_AGENT = new UriAgent("/delivery/send/carbon_sync");

    /**
     * Appended after the per-request observers of every batch. On either outcome it frees the slot
     * and starts the next batch from whatever queued meanwhile.
     */
    private final WorkUnitObserver<CarbonConnection> CLEAN_UP_OBSERVER = new WorkUnitObserverBase<CarbonConnection>() {
        @Override
        public void success(CarbonConnection result) {
            cleanup();
        }

        @Override
        public void failure(int statusCode, Throwable throwable) {
            cleanup();
        }

        private void cleanup() {
            // PROCESSING_LOCK is a reentrant monitor, so calling tryToRun() while holding it does
            // not deadlock.
            synchronized (PROCESSING_LOCK) {
                workUnit = null;
                processing = false;
                tryToRun();
            }
        }
    };

    @Override
    protected void onInit() {
        subscribe(URI_AGENT, this);
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        CarbonConnectionRequest request = new CarbonConnectionRequest(uri, eventData);
        tryToRun(request);
    }

    private void tryToRun(CarbonConnectionRequest request) {
        synchronized (PROCESSING_LOCK) {
            if (queuedWork == null) {
                queuedWork = new LinkedList<CarbonConnectionRequest>();
            }

            queuedWork.add(request);

            // When idle, the batch is taken at once, so the queue must come back null. A non-null
            // queue here means the drain step did not run.
            if (!processing) {
                tryToRun();

                if (queuedWork != null) {
                    throw new RuntimeException("The queuedWork should have been nulled out");
                }
            }
        }
    }

    private void tryToRun() {
        synchronized (PROCESSING_LOCK) {
            // If nothing is queued or a batch is in flight, the queue is left as it is for cleanup
            // to drain later.
            if (queuedWork == null || processing) {
                return;
            }

            synchronized (queuedWork) {
                processing = true;

                Collection<CarbonConnectionRequest> requests = queuedWork;

                // Nulling the queue before building the work unit means the next request starts a
                // fresh queue, even if this batch yields no work unit.
                queuedWork = null;

                workUnit = createWorkUnit(requests);

                // Clearing processing lets the next incoming request try again instead of
                // stalling.
                if (workUnit == null) {
                    LOGGER.warn("No workUnit found. Not processing.");
                    processing = false;
                    for (CarbonConnectionRequest request : requests) {
                        EventDataUtil.fail(parent, request.getUri(), request.getEventData(), URI_AGENT, request.getRequest());
                    }
                } else {
                    parent.publish("/work/execute", workUnit);
                }
            }

        }
    }

    private FallbackConnectionWorkUnit createWorkUnit(Collection<CarbonConnectionRequest> requests) {
        // Without a session key no work unit is built. A new key is requested and the caller gets
        // null.
        if (parent.configuration.getAccount().getSessionKey() == null) {
            // We don't have a session key.

            LOGGER.error("No session key detected; requesting one now.");

            parent.publish("/carbon/session/request");

            return null;
        }

        Collection<CarbonDescriptor> carbonDescriptors = getCarbonDescriptors(requests);

        WorkUnitObserver<CarbonConnection> observer = getWorkUnitObserver(requests);

        return new FallbackConnectionWorkUnit(connectionManager, carbonDescriptors, observer) {
            // The connection work must run while a wake lock is held.
            @Override
            public void run() {
                WakeLockDetector.assertWakeLocked();
                super.run();
            }
        };
    }

    /**
     * Flattens every request's descriptors into one list, in request order, so one connection
     * carries the whole batch.
     */
    private Collection<CarbonDescriptor> getCarbonDescriptors(final Collection<CarbonConnectionRequest> requests) {
        Collection<CarbonDescriptor> carbonDescriptors = new LinkedList<CarbonDescriptor>();
        for (CarbonConnectionRequest request : requests) {
            carbonDescriptors.addAll(request.getCarbonDescriptors());
        }

        return carbonDescriptors;
    }

    private WorkUnitObserver<CarbonConnection> getWorkUnitObserver(Collection<CarbonConnectionRequest> requests) {
        Collection<WorkUnitObserver<CarbonConnection>> result = new ArrayList<WorkUnitObserver<CarbonConnection>>(requests.size());

        for (CarbonConnectionRequest fallbackConnectionRequest : requests) {
            final EventData eventData = fallbackConnectionRequest.getEventData();
            final String uri = fallbackConnectionRequest.getUri();
            final ReliableDeliveryRequest deliveryRequest = fallbackConnectionRequest.getRequest();

            result.add(new CarbonConnectionWorkUnitObserverAdapter(eventData, uri, deliveryRequest));
        }

        // Clean up after us.
        result.add(CLEAN_UP_OBSERVER);

        return new CollectionWorkUnitObserverAdapter<CarbonConnection>(result);
    }

    private class CarbonConnectionWorkUnitObserverAdapter extends WorkUnitObserverAdapter<CarbonConnection> {

        private final EventData eventData;
        private final String uri;
        private final ReliableDeliveryRequest deliveryRequest;

        public CarbonConnectionWorkUnitObserverAdapter(final EventData eventData, final String uri, final ReliableDeliveryRequest deliveryRequest) {
            super(eventData, uri, URI_AGENT, parent);

            this.eventData = eventData;
            this.uri = uri;
            this.deliveryRequest = deliveryRequest;
        }

        /**
         * Each request in the batch gets its own fail event.
         */
        @Override
        public void failure(CarbonConnection connection, int statusCode, Throwable throwable) {
            EventDataUtil.fail(parent, uri, eventData, URI_AGENT, deliveryRequest);
        }

        @Override
        public void success(CarbonConnection connection) {
            WakeLockDetector.assertWakeLocked();

            if (shouldAnnounceSuccessForConnection(connection)) {
                EventDataUtil.succeed(parent, uri, eventData, URI_AGENT, deliveryRequest);
            }
        }

        /**
         * Success is announced for a null connection and for any connection whose class is not
         * exactly SmsCarbonConnection. The check compares exact classes, so a subclass would still
         * announce.
         */
        private boolean shouldAnnounceSuccessForConnection(CarbonConnection connection) {
            return connection == null ||
                !connection.getClass().equals(SmsCarbonConnection.class);
        }
    }
}
