package com.valdetec.reliabledelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Consecutive failures push the retry out through ExponentialBackoffRetryStrategy(1000, 2.0),
 * read as milliseconds: 2 s, 4 s, 8 s for attempts 1, 2, 3.
 */
public class ReliableDeliveryFeatureRetryTest {

    private final List<String> ids = new ArrayList<String>();
    private final List<Long> delays = new ArrayList<Long>();

    private final Scheduler scheduler = new Scheduler() {
        public void schedule(String requestId, Date exitDate) {
            ids.add(requestId);
            delays.add(exitDate.getTime() - System.currentTimeMillis());
        }
        public void scheduleRecurring(String requestId, long interval, TimeUnit units) { }
        public void cancel(String requestId) { }
        public void onScheduleComplete(Observer<String> observer) { }
        public void removeOnScheduleComplete(Observer<String> observer) { }
    };

    @Test
    public void retryDelayGrows() throws Exception {
        ReliableDeliveryFeature feature = new ReliableDeliveryFeature();
        Field field = ReliableDeliveryFeature.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        field.set(feature, scheduler);
        Method scheduleRetry = ReliableDeliveryFeature.class.getDeclaredMethod("scheduleRetry", ReliableDeliveryRequest.class);
        scheduleRetry.setAccessible(true);

        ReliableDeliveryRequest request = new ReliableDeliveryRequest("sms", null);
        for (int i = 0; i < 3; i++) {
            scheduleRetry.invoke(feature, request);
        }

        assertEquals(3, ids.size());
        assertEquals("sms", ids.get(2));
        long[] expected = {2000, 4000, 8000};
        for (int i = 0; i < 3; i++) {
            assertTrue("delay " + delays.get(i), delays.get(i) > expected[i] - 200 && delays.get(i) <= expected[i]);
        }
    }
}
