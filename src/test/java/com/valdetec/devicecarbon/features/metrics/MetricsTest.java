package com.valdetec.devicecarbon.features.metrics;

import static org.junit.Assert.assertTrue;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.devicecarbon.AppHost;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * With DebugMetricsFeature registered (no configuration of the app does), a delivered proxy SMS becomes a
 * metrics event, which MetricsFeature queues under "metrics" and MetricsReliableDeliverySenderFeature acknowledges.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    private AppHost host;

    @After
    public void stopService() throws Exception {
        host.stop();
    }

    @Test
    public void deliveredProxyIsQueuedAndAcknowledgedAsMetrics() throws Exception {
        host = new AppHost();
        DebugMetricsFeature debugMetrics = new DebugMetricsFeature();
        RoboGuice.getInjector(host.app).injectMembers(debugMetrics);
        host.service().getBinder().getApplication().addPlugin(debugMetrics);

        CarbonDescriptor descriptor = new CarbonDescriptor();
        descriptor.setHandsetKey("h1");
        ArrayList<CarbonDescriptor> proxied = new ArrayList<CarbonDescriptor>();
        proxied.add(descriptor);
        host.service().publish("/success/delivery/send/proxy_sms", (Object) new ReliableDeliveryRequest("proxy_sms", proxied));

        assertTrue(host.until(() -> host.published("/success/delivery/send/metrics"), 60000));
        assertTrue(host.published("/metrics/enqueue") && host.published("/delivery/enqueue"));
    }
}
