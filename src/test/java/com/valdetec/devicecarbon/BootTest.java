package com.valdetec.devicecarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Feature;
import com.valdetec.framework.PluginBase;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the service boots its whole plugin tree and publishes "/app/started" to a feature registered the way the
 * app registers its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    static final List<String> started = new ArrayList<String>();
    static int inits;

    public static class StartedProbe extends Feature<DeviceCarbonConfiguration> {
        @Override
        protected void onInit() {
            inits++;
            subscribe("/app/started", new Callback() {
                @Override
                public void notify(String action, EventData eventData) {
                    synchronized (started) {
                        started.add(action);
                    }
                }
            });
        }
    }

    public static class ProbedService extends DeviceCarbonService {
        @Override
        protected DeviceCarbonConfiguration getConfiguration() throws Exception {
            DeviceCarbonConfiguration configuration = super.getConfiguration();
            configuration.getPluginRegistry().register("/app", StartedProbe.class);
            return configuration;
        }
    }

    @Test
    public void serviceBootsEveryPluginAndPublishesStarted() throws Exception {
        AppHost host = new AppHost();
        ServiceController<ProbedService> controller = Robolectric.buildService(ProbedService.class).create();
        ProbedService service = controller.get();
        for (int i = 0; i < 100 && started.isEmpty(); i++) {
            host.run(50);
        }
        assertEquals(Arrays.asList("/app/started"), started);
        assertEquals(1, inits);

        Field plugins = PluginBase.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        List<String> names = new ArrayList<String>();
        for (Object plugin : (List<?>) plugins.get(service.getBinder().getApplication())) {
            names.add(plugin.getClass().getSimpleName());
        }
        for (String name : new String[] {"VerifySimFeature", "DeviceCarbonAccount", "ScheduleExpiredIntentComponent",
                "ScheduleExpiredFeature", "ChanneledWorkUnitExecutorComponent", "ReliableDeliveryFeature",
                "InboundSmsCarbonCommandFeature", "CarbonReadDeleteSyncFeature", "GooglePushFeature",
                "GooglePushReliableDeliverySenderFeature", "CarbonProxyFeature",
                "DownloadMmsResolverReliableDeliverySenderFeature", "UploadMmsResolverReliableDeliverySenderFeature",
                "CarbonSignalsAdapterComponent", "CarbonDeleteFeature", "CarbonReadFeature",
                "CarbonProxyReliableDeliverySenderFeature", "DotSignupDoneFeature", "SessionChallengeFeature",
                "SessionChallengeReliableDeliverySenderFeature", "CarbonTransmitFeature",
                "CarbonSyncReliableDeliverySenderFeature", "CarbonEnableFeature",
                "CarbonEnableReliableDeliverySenderFeature", "MmsCarbonCaptureFeature", "SmsCarbonCaptureFeature",
                "InboundMmsIntentComponent", "AccountSyncFeature", "SmsInboundIntentComponent", "SchedulerFeature",
                "SignalsFeature", "LogsUploadFeature", "StatusUploadFeature", "AndroidNetworkFeature",
                "StartSignalServiceOnStartFeature", "InitialImportContactSyncFeature",
                "InitialImportMessageSyncFeature", "MetricsFeature", "MetricsReliableDeliverySenderFeature",
                "StartForegroundServiceFeature", "PhoneCallSyncFeature", "ConnectionManagerFeature"}) {
            assertTrue(name + " in " + names, names.contains(name));
        }
        controller.destroy();
    }
}
