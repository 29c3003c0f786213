package com.valdetec.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Stage;
import com.google.inject.name.Names;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.config.RoboConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

/**
 * The tree BrokerService builds: an Application with a RoboConfiguration, whose GuicePluginRegistry
 * creates the Probe feature for the "/core" and "/app" ProxyPlugins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PluginTreeTest {

    static final List<String> log = new ArrayList<String>();

    final List<Runnable> queued = new ArrayList<Runnable>();
    Application<RoboConfiguration> application;
    final List<Probe> probes = new ArrayList<Probe>();

    public static class Probe extends Feature<AndroidConfiguration> {
        @Inject
        @Named("probe")
        String probe;

        @Override
        protected void onInit() {
            log.add("probe onInit " + probe);
            subscribe("/probe", record("probe"));
        }

        @Override
        protected void onDestroy() {
            log.add("probe onDestroy");
        }
    }

    static Callback record(final String name) {
        return new Callback() {
            @Override
            public void notify(String uri, EventData eventData) {
                log.add(name + " got " + uri);
            }
        };
    }

    @Before
    public void setUp() {
        log.clear();
        android.app.Application context = RuntimeEnvironment.getApplication();
        RoboGuice.setBaseApplicationInjector(context, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(context), new AbstractModule() {
            @Override
            protected void configure() {
                bindConstant().annotatedWith(Names.named("probe")).to("injected");
            }
        });

        RoboConfiguration configuration = new RoboConfiguration(context) {
            @Override
            public void setup() {
                super.setup();
                log.add("configuration setup");
                getPluginRegistry().register("/core", Probe.class);
                getPluginRegistry().register("/app", Probe.class);
            }
        };
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                queued.add(runnable);
            }
        };

        application = new Application<RoboConfiguration>(configuration, executor) {
            @Override
            protected void onInit() {
                log.add("application onInit");
            }
        };
        application.addPlugin(new ProxyPlugin(configuration.getPluginRegistry(), "/core"));
        application.addPlugin(new ProxyPlugin(configuration.getPluginRegistry(), "/app"));
        application.init(null);

        for (Plugin plugin : application.plugins) {
            if (plugin instanceof Probe) {
                probes.add((Probe) plugin);
            }
        }
    }

    @After
    public void tearDown() {
        RoboGuice.util.reset();
    }

    @Test
    public void registeredPluginIsCreatedInjectedAndInitialisedOnceAfterParentOnInit() {
        assertEquals(Arrays.asList("application onInit", "configuration setup", "probe onInit injected", "probe onInit injected"), log);
        assertEquals(2, probes.size());
        assertSame(application, probes.get(0).parent);
        assertSame(application, probes.get(1).parent);
    }

    @Test
    public void destroyUnsubscribesEachFeatureAndRunsOnce() {
        application.subscribe("/probe", record("outsider"));
        application.publish("/probe");
        runQueued();
        assertEquals(Arrays.asList("probe got /probe", "probe got /probe", "outsider got /probe"), log.subList(4, log.size()));

        log.clear();
        application.destroy();
        application.destroy();
        application.publish("/probe");
        runQueued();

        assertEquals(Arrays.asList("probe onDestroy", "probe onDestroy", "outsider got /probe"), log);
        assertTrue(probes.get(0).isDestroyed() && probes.get(1).isDestroyed());
    }

    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

}
