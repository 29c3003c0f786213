package com.valdetec.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;

/**
 * Delivery and results through an Application whose Configuration registers Feature classes under "/app".
 */
public class PubSubTest {

    static final List<String> log = new ArrayList<String>();
    static final UriAgent JOB_AGENT = new UriAgent("/delivery/send/job");

    final List<Runnable> queued = new ArrayList<Runnable>();
    Application<Configuration> application;

    static Callback record(final String name) {
        return new Callback() {
            @Override
            public void notify(String uri, EventData eventData) {
                log.add(name + " " + uri + " " + Arrays.toString(eventData.extras));
            }
        };
    }

    public static class ScopeListener extends Feature<Configuration> {
        @Override
        protected void onInit() {
            for (String uri : new String[]{"*", "/a", "/a/b", "/a/b/c", "/a/x", "/b"}) {
                subscribe(uri, record(uri));
            }
        }
    }

    public static class Responder extends Feature<Configuration> {
        @Override
        protected void onInit() {
            subscribe("/job", new Callback() {
                @Override
                public void notify(String uri, EventData eventData) {
                    if ("ok".equals(EventDataUtil.getString(eventData))) {
                        EventDataUtil.succeed(parent, uri, eventData, JOB_AGENT, "done");
                    } else {
                        EventDataUtil.fail(parent, uri, eventData, JOB_AGENT, "bad");
                    }
                }
            });
        }
    }

    public static class ResultListener extends Feature<Configuration> {
        @Override
        protected void onInit() {
            subscribe("/success/delivery/send", record("success"));
            subscribe("/failure/delivery/send", record("failure"));
        }
    }

    @Before
    public void setUp() {
        log.clear();
    }

    @Test
    public void publishReachesStarAndEveryPrefixScopeThroughTheExecutor() {
        start(ScopeListener.class);

        application.publish("/a/b/c", "x");
        assertTrue(log.isEmpty());

        runQueued();
        assertEquals(Arrays.asList("* /a/b/c [x]", "/a /a/b/c [x]", "/a/b /a/b/c [x]", "/a/b/c /a/b/c [x]"), log);
    }

    @Test
    public void resultsReachThePublishersObserversThenTheAgentsSuccessOrFailureUri() {
        start(Responder.class, ResultListener.class);

        for (String job : new String[]{"ok", "no"}) {
            EventData eventData = new EventData(job);
            eventData.observeSuccess(record("succeeded"));
            eventData.observeFailure(record("failed"));
            application.publish("/job", eventData);
            runQueued();
        }

        assertEquals(Arrays.asList(
                "succeeded /job [done]", "success /success/delivery/send/job [done]",
                "failed /job [bad]", "failure /failure/delivery/send/job [bad]"), log);
    }

    private void start(final Class<? extends Plugin>... features) {
        Configuration configuration = new Configuration() {
            @Override
            public void setup() {
                for (Class<? extends Plugin> feature : features) {
                    getPluginRegistry().register("/app", feature);
                }
            }
        };
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                queued.add(runnable);
            }
        };

        application = new Application<Configuration>(configuration, executor);
        application.addPlugin(new ProxyPlugin(configuration.getPluginRegistry(), "/app"));
        application.init(null);
    }

    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

}
