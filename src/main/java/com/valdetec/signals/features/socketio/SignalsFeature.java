/*
 * Keeps a connection to a signal server for the app's pub/sub bus, using the client's
 * SignalProvider. Topic callbacks registered in onInit handle connecting, sending, pinging and
 * disconnecting. A connect runs doConnect, and the provider's bind event then stores the token;
 * when the saved subscription does not match, it runs doSubscribe, whose success marks the feature
 * connected and stores the client id. The client id, token and session key are kept in a scoped
 * preferences store and reloaded in onInit, which clears them when the session key or the
 * subscribed client id no longer match. Connection-change events start or stop a recurring
 * keep-alive, and each tick publishes a ping.
 */
package com.valdetec.signals.features.socketio;

import com.valdetec.android.scheduler.ScheduleRequest;
import com.valdetec.api.ValdetecClient;
import com.valdetec.api.signals.SignalProvider;
import com.valdetec.api.signals.dto.BindResult;
import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.api.signals.dto.SubscribeResult;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.concurrent.FakeObservableFuture;
import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.events.Observer;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.BufferedCallbackAdapter;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.timers.Timer;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.ScopedKeyValueStore;
import com.valdetec.util.StringUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for three things:
 *
 * 1. connecting
 * 2. sending messages
 * 3. disconnecting
 */
public class SignalsFeature extends Feature<DeviceCarbonConfiguration> {

    /**
     * Wakelock key prefixes and the durations passed with them to WakeLockManager.acquire.
     * getWakeLockKey appends four random characters, so each acquire uses its own key.
     */
    public static final String CONNECTION_CHANGED_WAKELOCK = "connection-changed-wakelock_";
    public static final int CONNECTION_CHANGED_WAKELOCK_DURATION = 5000;
    public static final String INITIAL_CONNECT_WAKELOCK = "initial-connect-wakelock_";
    public static final int INITIAL_CONNECT_WAKELOCK_DURATION = 30000;

    /**
     * Buffer window for the BufferedCallbackAdapter that wraps onNetworkChanged in onInit.
     */
    public static final int NETWORK_CHANGED_NOTIFY_BUFFER_DURATION = 15000;

    private static final Logger LOGGER = LoggerFactory.getLogger(SignalsFeature.class);

    @Inject
    Scheduler scheduler;
    @Inject
    @Named("store")
    KeyValueStore<String, String> store;
    @Inject
    WakeLockManager wakeLockManager;
    @Inject
    Timer timer;

    /**
     * Changed only by setAuthenticated and clearConnectionSettings; /signals/authenticated is
     * published only on a false-to-true change.
     */
    private boolean authenticated;
    private String clientId;
    public static final String CARBON = "carbon";

    /**
     * The feature's own view of the connection, separate from signalProvider.isConnected().
     * connectCallback skips a reconnect only when both are true.
     */
    private volatile boolean connected;
    private KeyValueStore<SignalServicePreferences, String> preferences;
    private String token;
    /**
     * In minutes: startKeepAlives multiplies it by 60 and schedules in seconds, so 13 becomes 780
     * seconds.
     */
    private int keepAliveInterval = 13;

    /**
     * Guards attachSignalProviderObservers, which runs on every doConnect. Without it each connect
     * would add another set of provider observers, and each received signal would be republished
     * once per set.
     */
    private boolean observersAttached = false;

    @Override
    protected void onInit() {
        // The scheduler is replaced by a scoped wrapper before the completion observer is
        // registered, so keep-alive scheduling and cancelling go through the wrapper.
        scheduler = new ScopedScheduler(scheduler, "sockets|");
        scheduler.onScheduleComplete(onScheduleComplete);

        preferences = new ScopedKeyValueStore<SignalServicePreferences, String>(store);

        subscribe("/signals/connect", connectCallback);
        subscribe("/signals/send", sendCallback);
        subscribe("/signals/ping", pingCallback);
        subscribe("/signals/disconnect", disconnectCallback);
        subscribe("/signals/received", onSignalReceived);
        subscribe("/android/network/changed", new BufferedCallbackAdapter(timer, NETWORK_CHANGED_NOTIFY_BUFFER_DURATION, onNetworkChanged));

        // Either value may be null here; doConnect drops both if either is missing.
        clientId = preferences.get(SignalServicePreferences.CLIENT_ID);
        token = preferences.get(SignalServicePreferences.TOKEN);

        String currentSessionKey = parent.configuration.getAccount().getSessionKey();
        String savedSessionKey = preferences.get(SignalServicePreferences.sessionKey);
        String subscribedClientId = preferences.get(SignalServicePreferences.SUBSCRIBED_CLIENT_ID);

        // Every init starts disconnected, which publishes /signals/disconnected and records a
        // disconnected timestamp.
        setConnected(false);

        // Stale-state check. For example, a saved key "A" against a current key "B", or a
        // subscribed id of null while clientId is "x", clears the stored connection state. When
        // both match, nothing is published here, and connecting waits for a later
        // /signals/connect.
        if (!StringUtil.equals(currentSessionKey, savedSessionKey) || !StringUtil.equals(subscribedClientId, clientId)) {
            LOGGER.debug(String.format("Clearing store because the saved sessionKey (%s) doesn't match " +
                    "the current sessionKey(%s), or the subscribed clientId(%s) doesn't match the current " +
                    "clientId(%s)", maskSecret(savedSessionKey), maskSecret(currentSessionKey), subscribedClientId, clientId));

            clearConnectionSettings();

            // Without a session key, connectCallback refuses to bind, so a key is requested first.
            // Otherwise the current key is saved so the next init's comparison passes, and a
            // connect is started at once.
            if (StringUtil.isNullOrEmpty(currentSessionKey)) {
                LOGGER.warn("We have no sessionKey or clientId; requesting new sessionKey.");
                publish("/carbon/session/request");
            } else {
                LOGGER.warn("We have no clientId; calling /signals/connect now.");
                preferences.put(SignalServicePreferences.sessionKey, currentSessionKey);
                publish("/signals/connect");
            }

        }
    }

    /**
     * Returns the provider's connect future, which is only logged here. The token and client id
     * arrive later through the bind event observer.
     */
    private ObservableFuture<Void> doConnect() {
        final ValdetecClient valdetecClient = parent.configuration.getValdetecClient();
        final SignalProvider signalProvider = valdetecClient.getSignalProvider();

        // just to be safe.
        attachSignalProviderObservers();

        // Make sure we're not sleeping while we try to bind to the SS.
        wakeLockManager.acquire(getWakeLockKey(INITIAL_CONNECT_WAKELOCK), INITIAL_CONNECT_WAKELOCK_DURATION);

        // A half pair is not sent: if either value is null or empty, both are passed to connect as
        // null.
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(token)) {
            LOGGER.warn("Clearing clientId and token as one or both were null.");
            clientId = null;
            token = null;
        }

        LOGGER.debug(String.format("Connecting with clientId: %s and token: %s", clientId, maskSecret(token)));

        // Attempt to bind and connect.
        final ObservableFuture<Void> observableFuture = signalProvider.connect(parent.configuration.getUserAgent(), clientId, token);

        // Add a listener so we can be notified of success/failure.
        observableFuture.addObserver(new Observer<ObservableFuture<Void>>() {
            @Override
            public void notify(Object sender, final ObservableFuture<Void> item) {
                if (item.isSuccess()) {
                    LOGGER.debug("Connect and bind to signal server: complete.");
                } else {
                    LOGGER.error("Error connecting! " + item.getCause());
                }
            }
        });

        return observableFuture;
    }

    /**
     * Both checks must pass: the provider's client id must equal ours ignoring case, and the saved
     * subscribed id must equal it exactly. A null clientId with a non-null provider id fails.
     */
    private boolean isSubscribed(ValdetecClient valdetecClient) {

        SignalProvider internalProvider = valdetecClient.getSignalProvider();

        return StringUtil.equalsIgnoreCase(internalProvider.getClientId(), clientId)
                    && StringUtil.equals(preferences.get(SignalServicePreferences.SUBSCRIBED_CLIENT_ID), clientId);
    }

    /**
     * Subscribes with the session key and the CARBON channel. On success the feature is marked
     * connected, and the provider's current client id is saved under both CLIENT_ID and
     * SUBSCRIBED_CLIENT_ID, so isSubscribed passes on the next bind with that id. On failure it
     * disconnects, clears the stored state and connects again.
     */
    private void doSubscribe(final ValdetecClient valdetecClient, String sessionKey) {
        final SignalProvider internalProvider = valdetecClient.getSignalProvider();
        ObservableFuture<SubscribeResult> observableSubscribe = internalProvider.subscribe(sessionKey, null, CARBON);

        observableSubscribe.addObserver(new Observer<ObservableFuture<SubscribeResult>>() {
            @Override
            public void notify(Object sender, ObservableFuture<SubscribeResult> item) {
                if (item.isSuccess()) {
                    LOGGER.warn("------- SubscriptionComplete! ------- " + item.getResult().getSubscriptionId() + " | " + item.getResult().getChannels());
                    setConnected(true);
                    // Read from the provider, because the bind may have assigned a different id
                    // than the one held.
                    clientId = valdetecClient.getSignalProvider().getClientId();
                    LOGGER.debug("/signals/connect and subscriptionComplete success");
                    preferences.put(SignalServicePreferences.SUBSCRIBED_CLIENT_ID, clientId);
                    preferences.put(SignalServicePreferences.CLIENT_ID, clientId);
                    setAuthenticated(true);
                } else {
                    LOGGER.error("------- SubscriptionComplete fail! ------- " + " " + item.getCause());
                    // we are having trouble here! Lets kill the stuff and try again.

                    doDisconnect().addObserver(new Observer<ObservableFuture<Void>>() {
                        @Override
                        public void notify(Object sender, ObservableFuture<Void> disconnected) {
                            // throw out what we're tracking.
                            clearConnectionSettings();
                            // lets start again with a connection.
                            doConnect();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets the in-memory and stored client id, token and subscription, while the saved session
     * key stays. connected is set directly rather than through setConnected, so no disconnected
     * events are published here.
     */
    private void clearConnectionSettings() {
        LOGGER.warn("Clearing connection settings!");
        authenticated = false;
        connected = false;
        clientId = null;
        token = null;
        preferences.put(SignalServicePreferences.CLIENT_ID, null);
        preferences.put(SignalServicePreferences.SUBSCRIBED_CLIENT_ID, null);
        preferences.put(SignalServicePreferences.TOKEN, null);
    }

    private void attachSignalProviderObservers() {
        if (observersAttached) {
            // don't attach twice.
            return;
        }

        // Four observers hang off this provider: received signals are republished on the bus, and
        // connection changes, exceptions and bind results update this feature's state.
        final SignalProvider signalProvider = parent.configuration.getValdetecClient().getSignalProvider();

        signalProvider.getSignalReceivedEvent().addObserver(new Observer<DeliveredMessage>() {
            @Override
            public void notify(Object sender, DeliveredMessage item) {
                publish("/signals/received", item);
            }
        });

        signalProvider.getConnectionChangedEvent().addObserver(new Observer<Void>() {
            @Override
            public void notify(Object sender, Void item) {
                // This local shadows the field: it is the provider's state, not the feature's
                // flag.
                boolean connected = signalProvider.isConnected();

                LOGGER.warn("Connection changed to: " + connected);

                boolean networkAvailable =
                        AndroidUtil.isNetworkAvailable(parent.configuration.getContext());

                // Reported as connected only when the Android network is also available.
                publish("/signals/connection/changed", connected && networkAvailable);

                // Grab a wakelock if we lost the connection while the network is available.
                if (!connected && networkAvailable) {
                    wakeLockManager.acquire(getWakeLockKey(CONNECTION_CHANGED_WAKELOCK),
                            CONNECTION_CHANGED_WAKELOCK_DURATION);
                }

                // Each new connection restarts the keep-alive from zero, and a lost connection
                // cancels it.
                if (connected) {
                    refreshKeepAlives();
                } else {
                    stopKeepAlives();
                }
            }
        });

        signalProvider.getExceptionEvent().addObserver(new Observer<Throwable>() {
            @Override
            public void notify(Object sender, Throwable item) {
                LOGGER.warn("Exception event: " + item.getCause());
                // An exception only marks the feature disconnected when the provider also reports
                // disconnected; errors while still connected leave the state alone.
                if (!signalProvider.isConnected()) {
                    setConnected(false);
                }
            }
        });

        signalProvider.getBindEvent().addObserver(new Observer<BindResult>() {
            @Override
            public void notify(Object sender, BindResult item) {
                // The token is saved before it is checked; if the check fails,
                // clearConnectionSettings sets it back to null.
                token = item.getToken();
                preferences.put(SignalServicePreferences.TOKEN, token);

                String itemClientId = item.getClientId();

                if (StringUtil.isNullOrEmpty(itemClientId) || StringUtil.isNullOrEmpty(token)) {
                    LOGGER.error(String.format("Didn't get a clientId (%s) or token (%s) from server. Clearing settings and starting over.", itemClientId, maskSecret(token)));
                    clearConnectionSettings();
                    setConnected(false);
                    return;
                }

                LOGGER.warn(String.format("------- BindEvent complete! -------  ClientId: %s, token: %s", itemClientId, maskSecret(token)));

                // Both sides already match this client id, so the feature is marked connected
                // without subscribing again.
                if (!isSubscribed(parent.configuration.getValdetecClient())) {
                    LOGGER.warn("Not subscribed, doing so now.");
                    doSubscribe(parent.configuration.getValdetecClient(), parent.configuration.getAccount().getSessionKey());
                } else {
                    setConnected(true);
                }
            }
        });

        // Set only after all four observers are added.
        observersAttached = true;
    }

    private String getWakeLockKey(String key) {
        // Appends the first four characters of a random UUID, for example
        // "initial-connect-wakelock_" followed by "3f9a".
        return key + UUID.randomUUID().toString().substring(0, 4);
    }

    /**
     * Hides a secret in log output, only telling whether it is set.
     */
    private static String maskSecret(String secret) {
        // Null or empty input is returned as is, so logs still show whether the secret was
        // missing.
        return StringUtil.isNullOrEmpty(secret) ? secret : "****";
    }

    // onSignalReceived
    private Callback onSignalReceived = new Callback() {
        @Override
        public void notify(String topic, EventData message) throws Exception {
            List<Object> signals = EventDataUtil.getList(Object.class, message);

            for (Object item : signals) {
                if (item == null) {
                    continue;
                }

                if (!(item instanceof DeliveredMessage)) {
                    LOGGER.error("Signal wasn't of type DeliveredMessage! Not sure how to proceed");
                    continue;
                }

                DeliveredMessage incomingSignal = (DeliveredMessage) item;

                LOGGER.debug("New signal: " + item);

                final String eventName = "/signal/"
                        + incomingSignal.getType() + "/"
                        + incomingSignal.getEvent();

                publish(eventName, incomingSignal);
            }
        }
    };

    // sendCallback
    private Callback sendCallback = new Callback() {
        @Override
        public void notify(String topic, EventData message) throws Exception {

            // The payload holds the channel at index 0 and the event at index 1.
            String channel = EventDataUtil.getString(message, 0);
            String event = EventDataUtil.getString(message, 1);

            final ValdetecClient valdetecClient = parent.configuration.getValdetecClient();
            final SignalProvider signalProvider = valdetecClient.getSignalProvider();

            // A message sent while disconnected is logged and dropped, not queued.
            if (!signalProvider.isConnected()) {
                LOGGER.error("Couldn't send message, not connected!");
            } else {

                // The emit result is only logged; callers get no success or failure back.
                ObservableFuture<ObservableFuture<Object[]>> observableFuture = signalProvider.emit(channel, event);

                observableFuture.addObserver(new Observer<ObservableFuture<ObservableFuture<Object[]>>>() {

                    @Override
                    public void notify(final Object sender, final ObservableFuture<ObservableFuture<Object[]>> item) {
                        if (item.isSuccess()) {
                            LOGGER.debug("Send signal: Success!");
                        } else {
                            LOGGER.debug("Send signal: Fail!");
                        }
                    }
                });
            }

        }
    };

    // connectCallback
    private Callback connectCallback = new Callback() {
        @Override
        public void notify(String topic, EventData message) throws Exception {

            String sessionKey = parent.configuration.getAccount().getSessionKey();

            if (StringUtil.isNullOrEmpty(sessionKey)) {
                LOGGER.error("There is no current sessionKey, so cannot bind to SignalServer.");
                return;
            }

            // The check and the start of the connect run under the feature's monitor, the same one
            // setConnected and refreshKeepAlives use. A connect is skipped only when both the
            // provider and the feature flag say connected; a provider that is connected but not
            // yet subscribed still triggers a new connect.
            synchronized (SignalsFeature.this) {
                final ValdetecClient valdetecClient = parent.configuration.getValdetecClient();
                final SignalProvider signalProvider = valdetecClient.getSignalProvider();

                if (signalProvider.isConnected() && connected) {
                    LOGGER.warn("Already connected, not running /signals/connect!");
                    return;
                }

                doConnect();


            }
        }
    };

    // pingCallback
    private Callback pingCallback = new Callback() {
        @Override
        public void notify(String topic, EventData message) throws Exception {
            final ValdetecClient client = parent.configuration.getValdetecClient();
            final SignalProvider signalProvider = client.getSignalProvider();
            // A ping needs both an available network and a session key on the account; otherwise
            // it is skipped.
            if (!AndroidUtil.isNetworkAvailable(parent.configuration.getContext())) {
                LOGGER.error("Couldn't send a ping -- no network available!");
                return;
            }

            if (StringUtil.isNullOrEmpty(parent.configuration.getAccount().getSessionKey())) {
                LOGGER.warn("No sessionKey on account, not attempting to ping!");
                return;
            }

            signalProvider.ping();
        }
    };

    private final Callback onNetworkChanged = new Callback() {
        @Override
        public void notify(final String uri, final EventData data) throws Exception {
            boolean networkAvailable =
                    AndroidUtil.isNetworkAvailable(SignalsFeature.this.parent.configuration.getContext());

            LOGGER.error("Connectivity changed: Android network available:" + networkAvailable);

            if (networkAvailable) {
                // as soon as we have a network connection drop and pick a new one, lets ping the server
                // to make sure the connection is still alive.
                publish("/scheduler/schedule/create", new ScheduleRequest("/signals/ping", 5000L));
            } else { // we have no connectivity, cancel the keep alive until we have a new one.
                LOGGER.debug("We have no connectivity and are not connected, so stopping scheduled keepAlive.");

                stopKeepAlives();
            }
        }
    };

    /**
     * Publishes on the parent rather than on this feature, and does so every call, even when the
     * value has not changed. The CONNECTION flag is stored as the string "true" or "false" with
     * one matching timestamp, and the opposite timestamp is removed, so at most one of the two
     * exists after a call.
     */
    private synchronized void setConnected(boolean connected) {
        this.connected = connected;

        if (connected) {

            parent.publish("/signals/connected");
            preferences.put(SignalServicePreferences.CONNECTION, "true");
            preferences.put(SignalServicePreferences.CONNECTED_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            preferences.remove(SignalServicePreferences.DISCONNECTED_TIMESTAMP);
        } else {

            parent.publish("/signals/disconnected");
            preferences.put(SignalServicePreferences.CONNECTION, "false");
            preferences.put(SignalServicePreferences.DISCONNECTED_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            preferences.remove(SignalServicePreferences.CONNECTED_TIMESTAMP);
        }

        parent.publish("/signals/connection/changed", connected);
    }

    // disconnectCallback
    private Callback disconnectCallback = new Callback() {
        @Override
        public void notify(String  topic, EventData message) throws Exception {
            doDisconnect();
        }
    };

    /**
     * When the provider is already disconnected, it returns a FakeObservableFuture with a null
     * result and leaves the stored settings as they are. Otherwise the settings are cleared once
     * the provider's disconnect future notifies, whether it succeeded or failed.
     */
    private ObservableFuture<Void> doDisconnect() {
        final ValdetecClient valdetecClient = parent.configuration.getValdetecClient();
        final SignalProvider signalProvider = valdetecClient.getSignalProvider();
        ObservableFuture future;

        if (!signalProvider.isConnected()) {
            LOGGER.warn("Not attempting to disconnect; was already disconnected.");
            future = new FakeObservableFuture<Void>(this, null);
        } else {
            future = signalProvider.disconnect();
            // We're done disconnecting -- it's time to clear our settings.
            future.addObserver(new Observer<ObservableFuture<Void>>() {
                @Override
                public void notify(Object sender, ObservableFuture<Void> item) {
                    clearConnectionSettings();
                }
            });
        }

        return future;
    }

    private void setAuthenticated(boolean value) {
        // Only a real change is stored, and only a change to true publishes.
        boolean changed = this.authenticated != value;
        if (changed) {
            this.authenticated = value;
            if (value) {
                parent.publish("/signals/authenticated");
            }
        }
    }

    /**
     * Called when the keepAlive activity is changed and needs to be restarted.
     */
    protected synchronized void refreshKeepAlives() {
        // Stop attempting to keepAlive on any existing keepAlives.
        stopKeepAlives();
        // Start up a new keepAlive.
        startKeepAlives();
    }


    /**
     * Called from refreshKeepAlives after stopKeepAlives, so only one "keep-alive" recurrence is
     * scheduled at a time.
     */
    private void startKeepAlives() {
        LOGGER.debug(String.format("Starting keepAlives with interval of %d minutes", keepAliveInterval));
        scheduler.scheduleRecurring("keep-alive", keepAliveInterval * 60, TimeUnit.SECONDS);
    }

    private void stopKeepAlives() {
        LOGGER.debug("Stopping existing keepAlive");
        scheduler.cancel("keep-alive");
    }

    /**
     * Each "keep-alive" tick publishes /signals/ping, which still goes through pingCallback's
     * network and session-key checks.
     */
    private Observer<String> onScheduleComplete = new Observer<String>() {
        @Override
        public void notify(Object sender, String key) {
            if (StringUtil.equals(key, "keep-alive")) {
                SignalsFeature.this.publish("/signals/ping");
            }
        }
    };

}
