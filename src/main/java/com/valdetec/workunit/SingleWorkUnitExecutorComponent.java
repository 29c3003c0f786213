/*
 * Runs every "/work/execute" request one at a time on one background thread, in the order the
 * requests arrive. The thread's executor is created on the first request. After each Runnable
 * finishes, success or failure is reported to the sender through the parent broker. Destroying the
 * component stops the executor if it was ever created.
 */
package com.valdetec.workunit;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Will execute each, one by one in a single threaded (completely synchronous) method.
 */
public class SingleWorkUnitExecutorComponent extends Component<Application<? extends Configuration>> implements Callback {

    private static final UriAgent URI_AGENT = new UriAgent("/work/execute");

    /**
     * Stays null until the first notify calls getExecutor.
     */
    private ExecutorService executor = null; // lazy loaded!

    @Override
    protected void onInit() {
        subscribe(URI_AGENT, this);
    }

    @Override
    public void notify(final String uri, final EventData eventData) {

        final Runnable runnable = EventDataUtil.getExtra(Runnable.class, eventData);

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    // Success is reported after run returns, with the Runnable itself as the
                    // result.
                    EventDataUtil.succeed((Broker) parent, uri, eventData, URI_AGENT, runnable);
                } catch (Exception e) {
                    EventDataUtil.fail((Broker) parent, uri, eventData, URI_AGENT, e);
                }
            }
        });
    }

    /**
     * shutdownNow interrupts the running task and drops any queued ones.
     */
    @Override
    protected void onDestroy() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Dynamically construct the executor service.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }
}
