package com.valdetec.reliabledelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReliableDeliveryQueueTest {

    private ContentResolver resolver;
    private ReliableDeliveryRequestContentProvider provider;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(ReliableDeliveryRequestContentProvider.class, ReliableDeliveryRequest.ReliableDeliveryRequestColumns.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void earliestRetryableIsLowestPriorityThenNewest() throws Exception {
        insert("a", 2, false);
        insert("b", 1, false);
        insert("c", 1, false);
        insert("d", 0, true);
        assertEquals(4, ReliableDeliveryRequestParameterizedPreparedQuery.listAll(resolver).size());

        ReliableDeliveryRequest earliest = ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(resolver);
        assertEquals("c", earliest.strategy);
        assertEquals("b", ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(resolver, "b").strategy);

        assertEquals(1, ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(RuntimeEnvironment.getApplication(), earliest.id));
        assertEquals("b", ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(resolver).strategy);

        assertTrue(provider.recreateTable());
        assertNull(ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(resolver));
    }

    private void insert(String strategy, int priority, boolean retrying) throws Exception {
        ReliableDeliveryRequest request = new ReliableDeliveryRequest(strategy, "payload", priority);
        request.retrying = retrying;
        request.lastRetry = new Date(System.currentTimeMillis() - 1000);
        assertTrue(ReliableDeliveryRequestParameterizedPreparedQuery.insert(resolver, request));
    }
}
