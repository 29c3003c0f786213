package com.valdetec.signals.features.socketio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdetec.api.ApiServerSupport;
import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.app.Account;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.transport.xml.XmlCarbonSerializer;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.executors.AndroidCommonExecutorFactory;
import com.valdetec.framework.Application;
import com.valdetec.framework.pubsub.BrokerPlugin;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.important.schedulers.TimerScheduler;
import com.valdetec.signals2.presence.UserAgent;
import com.valdetec.signals2.presence.UserAgentCategory;
import com.valdetec.stubs.StubApiServer;
import com.valdetec.timers.HashedWheelTimer;
import com.valdetec.timers.Timer;
import com.valdetec.util.DeliveredMessageContentConverter;
import com.valdetec.util.MemoryKeyValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SignalsFeature with the real client wiring of DeviceCarbonConfiguration.createValdetecClient,
 * against the stand-in API and signal servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalsFeatureTest {

    private static final Timer TIMER = new HashedWheelTimer();

    private static final WakeLockManager NO_WAKE_LOCKS = new WakeLockManager() {
        public void acquire(String key) {
        }

        public void acquire(String key, int timeout) {
        }

        public void release(String key) {
        }

        public void releaseExpiredLocks() {
        }

        public boolean isHeld(String key) {
            return false;
        }
    };

    private final List<Object[]> published = new ArrayList<Object[]>();
    private DeviceCarbonConfiguration configuration;

    @After
    public void tearDown() throws Exception {
        if (configuration != null) {
            configuration.getValdetecClient().getSignalProvider().disconnect();
        }
        ApiServerSupport.server().getSignalServer().setRefuseBind(null);
    }

    @Test
    public void connectBindsSubscribesAndDeliversPushedSignals() throws Exception {
        StubApiServer server = ApiServerSupport.server();
        String key = server.newSession("+12065550100");
        start(key);

        awaitPublished("/signals/connected", 1);
        assertEquals(Arrays.asList("carbon"), server.getSession(key).channels);

        String xml = new XmlCarbonSerializer().serialize(Arrays.asList(new CarbonDescriptor(CarbonAction.PROXY))).get(0);
        assertTrue(server.pushSignal(key, "proxy", xml));

        DeliveredMessage message = (DeliveredMessage) awaitPublished("/signals/received", 1)[1];
        assertEquals("carbon", message.getType());
        assertEquals("proxy", message.getEvent());
        assertEquals(xml, DeliveredMessageContentConverter.getInstance().convert(message).carbonDescriptor);
        awaitPublished("/signal/carbon/proxy", 1);
    }

    @Test
    public void refusedBindOrDownServerLeavesTheFeatureDisconnected() throws Exception {
        StubApiServer server = ApiServerSupport.server();
        server.getSignalServer().setRefuseBind("not today");
        start(server.newSession("+12065550101"));

        // one "/signals/disconnected" from init, then one for the failed connect
        awaitPublished("/signals/disconnected", 2);
        assertFalse(isPublished("/signals/connected"));
        tearDown();

        published.clear();
        ApiServerSupport.stop();
        start("some-session");

        awaitPublished("/signals/disconnected", 2);
        assertFalse(isPublished("/signals/connected"));
    }

    private void start(final String sessionKey) {
        configuration = new DeviceCarbonConfiguration() {
            {
                context = RuntimeEnvironment.getApplication();
                timer = TIMER;
                executorFactory = new AndroidCommonExecutorFactory(NO_WAKE_LOCKS);
            }
        };
        configuration.setAccount(new Account() {
            public String getSessionKey() {
                return sessionKey;
            }

            public void setSessionKey(String key) {
            }

            public String getMobileNumber() {
                return null;
            }

            public void reset() {
            }

            public boolean isOn() {
                return true;
            }

            public void setOn(boolean isOn) {
            }
        });
        UserAgent userAgent = new UserAgent();
        userAgent.setBuild("Device_Carbon");
        userAgent.setCategory(UserAgentCategory.Phone);
        userAgent.setVersion("15");
        userAgent.setMakeModel("Pixel:Google");
        configuration.setUserAgent(userAgent);

        Application<DeviceCarbonConfiguration> application =
                new Application<DeviceCarbonConfiguration>(configuration, new BrokerPlugin(Executors.newSingleThreadExecutor()));
        application.init(null);
        application.subscribe("*", new Callback() {
            public void notify(String uri, EventData eventData) {
                synchronized (published) {
                    published.add(new Object[]{uri, eventData.extras != null && eventData.extras.length > 0 ? eventData.extras[0] : null});
                }
            }
        });

        SignalsFeature feature = new SignalsFeature();
        feature.scheduler = new TimerScheduler();
        feature.store = new MemoryKeyValueStore<String, String>();
        feature.wakeLockManager = NO_WAKE_LOCKS;
        feature.timer = TIMER;
        application.addPlugin(feature);
    }

    private boolean isPublished(String uri) {
        synchronized (published) {
            for (Object[] event : published) {
                if (uri.equals(event[0])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits up to 10 s for the count-th event on uri and returns it as {uri, first extra}.
     */
    private Object[] awaitPublished(String uri, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            int seen = 0;
            synchronized (published) {
                for (Object[] event : published) {
                    if (uri.equals(event[0]) && ++seen == count) {
                        return event;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + uri + " (x" + count + ") in " + uris());
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<String>();
        synchronized (published) {
            for (Object[] event : published) {
                uris.add((String) event[0]);
            }
        }
        return uris;
    }
}
