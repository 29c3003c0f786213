package com.valdetec.devicecarbon.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdetec.api.ApiServerSupport;
import com.valdetec.api.dto.CarbonEvent;
import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.stubs.StubApiServer;
import com.valdetec.util.CarbonDescriptorCarbonEventConverter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HttpCarbonConnection against the stand-in API server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCarbonConnectionTest {

    @Test
    public void postsABatchThatTheServerStores() throws Exception {
        StubApiServer server = ApiServerSupport.server();
        String key = server.newSession("+12065550100");
        List<CarbonDescriptor> batch = Arrays.asList(descriptor("hello"), descriptor("again"));

        new HttpCarbonConnection(RuntimeEnvironment.getApplication(), key).send(batch);

        List<String> stored = server.getCarbons(key);
        assertEquals(1, stored.size());
        CarbonEvent event = new CarbonEvent();
        event.carbonDescriptor = stored.get(0);
        List<CarbonDescriptor> parsed = CarbonDescriptorCarbonEventConverter.getInstance().convert(event);
        assertEquals(batch.size(), parsed.size());
        for (int i = 0; i < batch.size(); i++) {
            assertTrue(batch.get(i).equals(parsed.get(i)));
        }
    }

    @Test
    public void refusedOrDownServerFailsTheSend() throws Exception {
        ApiServerSupport.server();
        assertSendFails(new HttpCarbonConnection(RuntimeEnvironment.getApplication(), "unknown-session"));

        ApiServerSupport.stop();
        assertSendFails(new HttpCarbonConnection(RuntimeEnvironment.getApplication(), "any-session"));
    }

    private static void assertSendFails(HttpCarbonConnection connection) {
        try {
            connection.send(Arrays.asList(descriptor("lost")));
            fail("send should have failed");
        } catch (Exception e) {
            // expected: the caller (the carbon_sync delivery) fails and retries later
        }
    }

    private static CarbonDescriptor descriptor(String body) {
        CarbonDescriptor descriptor = new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD));
        descriptor.setFriendHandset("+12068675309");
        descriptor.setSubscriberHandset("+12065550100");
        descriptor.setHandsetKey("hk-" + body);
        descriptor.setBody(body);
        return descriptor;
    }
}
