package com.valdetec.api.signals;

import com.valdetec.api.signals.dto.BindResult;
import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.api.signals.dto.SubscribeResult;
import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.events.ObservableHelper;
import com.valdetec.signals2.presence.UserAgent;

/**
 * The link to the signal server, over which the cloud pushes signals to this device.
 */
public interface SignalProvider {

    /**
     * Opens the link and binds with the given clientId and token (both null for a new client).
     * The future completes with the first bind; after a drop the provider reconnects and binds
     * again by itself, firing the bind event each time.
     */
    ObservableFuture<Void> connect(UserAgent userAgent, String clientId, String token);

    /**
     * Subscribes the bound clientId to the channel for the session.
     */
    ObservableFuture<SubscribeResult> subscribe(String sessionKey, String subscriptionId, String channel);

    /**
     * The outer future completes when the event is written, the inner one with the server's ACK.
     */
    ObservableFuture<ObservableFuture<Object[]>> emit(String channel, String event);

    /**
     * Sends a keep-alive; when no answer comes in time the link is dropped and reconnected. With no
     * link (after disconnect) it connects again as the last connect did.
     */
    void ping();

    ObservableFuture<Void> disconnect();

    boolean isConnected();

    String getClientId();

    ObservableHelper<DeliveredMessage> getSignalReceivedEvent();

    ObservableHelper<Void> getConnectionChangedEvent();

    ObservableHelper<Throwable> getExceptionEvent();

    ObservableHelper<BindResult> getBindEvent();
}
