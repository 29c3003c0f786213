/*
 * Runs each submitted Runnable on an executor of its own channel and reports the outcome back
 * through the parent broker. On init it subscribes to "/work/execute". Each request carries the
 * Runnable as extra 0 and the channel name as string 1. One executor per channel name comes from
 * the factory on first use and is kept in a map for later requests. Each executor is linked to the
 * component so that destroying the component shuts it down.
 */
package com.valdetec.workunit;

import com.valdetec.concurrent.ExecutorFactory;
import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.lifecycle.DestroyableBase;
import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will execute the work units of each channel on that channel's own executor.
 */
public class ChanneledWorkUnitExecutorComponent extends Component<Application<? extends Configuration>> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChanneledWorkUnitExecutorComponent.class);

    public static final UriAgent URI_AGENT = new UriAgent("/work/execute");

    /**
     * Channel name to executor; an entry is added on first use and never removed, so it lives
     * until the component is destroyed.
     */
    private final Map<String, ExecutorService> executors = new HashMap<String, ExecutorService>();
    private final Factory<ExecutorService> executorFactory;

    /**
     * A null factory is replaced with a default ExecutorFactory, so executorFactory is never null.
     */
    public ChanneledWorkUnitExecutorComponent(Factory<ExecutorService> executorFactory) {
        if (executorFactory == null) {
            executorFactory = new ExecutorFactory();
        }

        this.executorFactory = executorFactory;
    }

    public ChanneledWorkUnitExecutorComponent() {
        this(null);
    }

    @Override
    protected void onInit() {
        subscribe(URI_AGENT, this);
    }

    @Override
    public void notify(final String uri, final EventData request) throws Exception {

        final Runnable runnable = EventDataUtil.getExtra(Runnable.class, request, 0);
        // A request without a channel name goes to the shared "/" channel.
        final String channel = StringUtil.defaultValue(EventDataUtil.getString(request, 1), "/");

        // A missing Runnable fails the request at once, before any executor is created for its
        // channel.
        if (runnable == null) {
            EventDataUtil.fail((Broker) this.parent, uri, request, URI_AGENT, new RuntimeException("Runnable can't be null!"));
            return;
        }

        ExecutorService runner = executors.get(channel);

        // First request on a channel: create its executor and register it, so later requests on
        // the same channel reuse it.
        if (runner == null) {
            runner = executorFactory.create();

            executors.put(channel, runner);

            final ExecutorService finalRunner = runner;

            // This will cause the Executor to be cleaned up when the Component is cleaned up.
            link(new DestroyableBase() {
                @Override
                protected void onDestroy() {
                    finalRunner.shutdownNow();
                }
            });
        }

        // The work runs asynchronously, so notify returns before the Runnable finishes; ordering
        // between requests depends on the executor the factory made.
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    // Success is reported only after run returns, and the Runnable itself is
                    // passed back as the result.
                    EventDataUtil.succeed((Broker) parent, uri, request, URI_AGENT, runnable);
                } catch (Exception e) {
                    LOGGER.error("ERROR", e);
                    EventDataUtil.fail((Broker) parent, uri, request, URI_AGENT, e);
                }
            }
        });
    }
}
