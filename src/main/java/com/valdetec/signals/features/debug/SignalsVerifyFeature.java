/*
 * Handles each "/signals/verify" event by running an HTTP check on a wake-lock executor, retrying
 * up to five times. notify builds a client once, then queues a task that gives the request a UUID
 * and a sequence number. The task records both in public static sets and returns the number to the
 * publisher through EventDataUtil.succeed. The number is added to REQUESTS_INDEX_DONE only when
 * the response exactly matches one of three bodies. onInit must run before any event, because it
 * creates the executor.
 */
package com.valdetec.signals.features.debug;

import android.app.Application;

import com.valdetec.api.AndroidValdetecClientFactory;
import com.valdetec.api.ValdetecClient;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.executors.WakeLockExecutor;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.important.Scheduler;
import com.valdetec.signals.SignalServiceConfiguration;
import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalsVerifyFeature extends Feature<SignalServiceConfiguration> implements Callback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignalsVerifyFeature.class);

    private static final UriAgent SIGNALS_VERIFY = new UriAgent("/signals/verify");

    private static final int MAX_ATTEMPTS = 5;
    /**
     * The delay grows with each attempt: after failed attempts 0 to 4 the task sleeps 2000, 4000,
     * 6000, 8000 and 10000 ms, up to 30 s in all, including a sleep after the last attempt.
     */
    private static final long RETRY_DELAY_MS = 2000L;

    /**
     * Static, so every instance shares them; REQUESTS and REQUESTS_INDEX are written only while
     * holding the REQUESTS monitor.
     */
    public static final Set<String> REQUESTS = new TreeSet<String>();
    public static final Set<Long> REQUESTS_INDEX = new TreeSet<Long>();
    public static final Set<Long> REQUESTS_INDEX_DONE = new TreeSet<Long>();
    // Used to debug
    public static final AtomicLong INDEX = new AtomicLong();

    @Inject
    Application application;

    /**
     * Not injected; notify creates it on the first event.
     */
    ValdetecClient client;

    private Executor executor;

    @Inject
    Scheduler scheduler;
    @Inject
    WakeLockManager wakeLockManager;

    private String signalsVerifyUrl = "http://test.signals.example/mvc/signals/signal";

    @Override
    protected void onInit() {
        // The executor does not exist until this line runs, so an event delivered before onInit
        // would find it null.
        executor = new WakeLockExecutor(wakeLockManager, null, "SignalsVerifyFeatureExecutor");

        subscribe(SIGNALS_VERIFY, this);
    }

    @Override
    public void notify(final String uri, final EventData eventData) throws Exception {
        // Double-checked locking builds the client only once; if creation throws, the exception is
        // wrapped in a RuntimeException and client stays null, so the next event tries again.
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    try {
                        String sessionKey = parent.configuration.getAccount().getSessionKey();
                        client = AndroidValdetecClientFactory.newInstance(application, scheduler, sessionKey);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The session key comes from the client's live connection, not from the
                // configuration used to build the client.
                final String sessionKey = client.getConnection().getSessionKey();
                final String requestId = UUID.randomUUID().toString();
                final long index = INDEX.incrementAndGet();
                // Track the request
                synchronized (REQUESTS) {
                    REQUESTS.add(requestId);
                    REQUESTS_INDEX.add(index);
                    // The publisher gets the index while the lock is still held, so the index is
                    // already in REQUESTS_INDEX when a caller first sees it.
                    EventDataUtil.succeed(parent, uri, eventData, SIGNALS_VERIFY, index);
                }


                int attempt = 0;
                do {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("session", sessionKey));

                    try {
                        String response = HttpUtil.get(signalsVerifyUrl +
                                        "?session=" + sessionKey +
                                        "&requestId=" + requestId +
                                        "&type=" + requestId +
                                        "&scope=" + index,
                                params);
                        // This is an exact string comparison, so any other body, even one
                        // differing only in whitespace, is retried like a failure.
                        if (StringUtil.equals(response, "{\"response\":{\"total\":1,\"result\":[{\"Sent\":\"true\"}]},\"success\":true}")
                                || StringUtil.equals(response, "{\"response\":{\"total\":0,\"result\":[{}]},\"success\":false}")
                                || StringUtil.equals(response, "{\"response\":null,\"sessions\":null,\"success\":true}")) {
                            // Returning here ends the task at once and skips the retry sleep.
                            REQUESTS_INDEX_DONE.add(index);
                            return;
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Caught exception, call must have failed, retrying.", e);
                    }

                    try {
                        Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and abandons the request without the give-up
                        // log below.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } while (++attempt < MAX_ATTEMPTS);
                // Reached only after all five attempts missed; the index stays in REQUESTS_INDEX
                // but never enters REQUESTS_INDEX_DONE.
                LOGGER.warn("Giving up on signals verify request " + index + " after " + MAX_ATTEMPTS + " attempts.");
            }
        });
    }
}
