package com.valdetec.devicecarbon.features.capture;

import com.google.android.mms.ContentType;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.mms.MmsProcessRequest;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.SerializingUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an MMS's parts one at a time through "/work/execute". The next part starts only from the
 * previous part's success callback, so one request never has two parts in flight.
 */
public abstract class MmsReliableDeliverySenderComponent<TResult> extends Component<Application<DeviceCarbonConfiguration>> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(MmsReliableDeliverySenderComponent.class);

    protected final UriAgent URI_AGENT;
    /**
     * Must be set before the first part that needs work is reached. A new task is created for
     * every such part.
     */
    protected Factory<MmsPartWorkerTask<TResult>> factory;

    public static abstract class MmsPartWorkerTask<TResult> implements Callable<TResult> {

        protected MmsPart part;

        protected MmsPartWorkerTask() {

        }

        public MmsPart getPart() {
            return part;
        }

        public void setPart(final MmsPart item) {
            this.part = item;
        }
    }

    /**
     * Adapts the Callable to Runnable for the work executor. Checked exceptions are rethrown
     * wrapped, and the result is kept so the success callback can read it.
     */
    protected static class WorkerTaskWrapper<TResult> implements Runnable {

        private final MmsPartWorkerTask<TResult> task;

        TResult result;

        public WorkerTaskWrapper(final MmsPartWorkerTask<TResult> task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                result = task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected MmsReliableDeliverySenderComponent(UriAgent URI_AGENT) {
        this.URI_AGENT = URI_AGENT;
    }

    @Override
    public void notify(String uri, EventData eventData) throws Exception {
        final ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, eventData);

        // common logic.
        final MmsProcessRequest token = (MmsProcessRequest) SerializingUtil.deserialize(request.getPayload());

        // sanity check
        if (token == null) {
            // something is wrong with the payload
            EventDataUtil.fail((Broker) parent, uri, eventData, URI_AGENT, request, new IllegalArgumentException("mms null"));
            return;
        }

        // nothing to process when there are no parts.
        if (CollectionUtil.isNullOrEmpty(token.getMms().getParts())) {
            // With no parts nothing can fail, so the request is acknowledged right away.
            EventDataUtil.succeed((Broker) parent, uri, eventData, URI_AGENT, request);
            return;
        }

        // queue all of the parts.
        Queue<MmsPart> parts = new LinkedList<MmsPart>(token.getMms().getParts());

        nudge(request, uri, eventData, token, parts);
    }

    /**
     * Succeeds the request once the queue is empty. Skipped parts recurse directly, so stack depth
     * grows with the number of consecutive skipped parts.
     */
    private void nudge(final ReliableDeliveryRequest request, final String uri, final EventData eventData,
                       final MmsProcessRequest token, final Queue<MmsPart> parts) {
        if (CollectionUtil.isNullOrEmpty(parts)) {
            // we're done!
            EventDataUtil.succeed((Broker) parent, uri, eventData, URI_AGENT, request);
            return;
        }

        final MmsPart part = parts.poll();

        if (part == null) {
            nudge(request, uri, eventData, token, parts);
            return;
        }

        // if this part has already been processed, then skip it.
        if (isAlreadyProcessed(part)) {
            // Parts finished on an earlier delivery of the same request are not done again.
            nudge(request, uri, eventData, token, parts);
            return;
        }

        // text and smil parts are skipped.
        if (ContentType.isTextType(part.getContentType()) || "application/smil".equals(part.getContentType())) {
            nudge(request, uri, eventData, token, parts);
            return;
        }

        ((Application)parent).publish("/work/execute", getWorkUnitEventData(request, uri, eventData, token, parts, part));
    }

    /**
     * Builds the work unit that processes the part and continues with the remaining parts on success.
     */
    private EventData getWorkUnitEventData(final ReliableDeliveryRequest request, final String uri, final EventData eventData,
                                           final MmsProcessRequest token, final Queue<MmsPart> parts, final MmsPart part) {
        MmsPartWorkerTask<TResult> workerTask;
        try {
            workerTask = factory.create();
        } catch (Exception e) {
            LOGGER.error("Error creating! " + e);
            return null;
        }

        workerTask.setPart(part);

        final EventData result = new EventData();
        // The success callback reads this wrapper back from extras index 0.
        result.extras = new Object[]{ new WorkerTaskWrapper<TResult>(workerTask) };

        // One failed part fails the whole request, and the parts still queued are not attempted.
        result.observeFailure(new Callback() {
            @Override
            public void notify(String callbackUri, EventData callbackEventData) throws Exception {
                Throwable t = EventDataUtil.getExtra(Throwable.class, callbackEventData);

                EventDataUtil.fail((Broker) parent, uri, eventData, URI_AGENT, request, t);
            }
        });

        // The part is marked before moving on, so after a later failure and redelivery it is
        // skipped.
        result.observeSuccess(new Callback() {
            @Override
            public void notify(String callbackUri, EventData callbackEventData) throws Exception {
                // the wrapper of the part that was just processed
                WorkerTaskWrapper<TResult> runnable = EventDataUtil.getExtra(WorkerTaskWrapper.class, callbackEventData,0);

                // Mark it as success, which signals it should never be attempted again!
                setAlreadyProcessed(runnable.task.getPart(), runnable.result);

                // grab the next part and "nudge" it forward
                nudge(request, uri, eventData, token, parts);
            }
        });

        return result;
    }

    protected String getSessionKey() {
        DeviceCarbonConfiguration configuration = parent.configuration;

        return configuration.getAccount().getSessionKey();
    }

    /**
     * Checked before every part that would otherwise be sent to work.
     */
    protected abstract boolean isAlreadyProcessed(final MmsPart part);

    protected abstract void setAlreadyProcessed(final MmsPart part, final TResult result);
}
