package com.valdetec.api.signals;

import com.google.gson.Gson;
import com.valdetec.api.signals.dto.BindResult;
import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.api.signals.dto.SubscribeResult;
import com.valdetec.concurrent.DefaultObservableFuture;
import com.valdetec.concurrent.FakeFailingObservableFuture;
import com.valdetec.concurrent.FakeObservableFuture;
import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;
import com.valdetec.signals.SignalsUtil;
import com.valdetec.signals.features.sockets.socketio.MessageType;
import com.valdetec.signals.features.sockets.socketio.SocketIoMessage;
import com.valdetec.signals2.presence.UserAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SignalProvider over a SocketIoSignalConnection. Application messages are socket.io events
 * {"name":..,"args":[..]}: the client sends "bind" and emits, both answered by ACK frames
 * "&lt;id&gt;+[args]"; the server sends "signal" events whose args are delivered messages.
 * Observers are notified on the event executor.
 */
public class SocketIoSignalProvider implements SignalProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketIoSignalProvider.class);

    private final SocketIoSignalConnectionFactory connectionFactory;
    private final NingSignalsSubscribeActor subscribeActor;
    private final SilenceOnTheLineBufferedOrderedQueueFactory.BufferedOrderedQueue<DeliveredMessage> queue;
    private final ExecutorService eventExecutor;
    private final Gson gson = new Gson();

    private final ObservableHelper<DeliveredMessage> signalReceivedEvent = new ObservableHelper<DeliveredMessage>();
    private final ObservableHelper<Void> connectionChangedEvent = new ObservableHelper<Void>();
    private final ObservableHelper<Throwable> exceptionEvent = new ObservableHelper<Throwable>();
    private final ObservableHelper<BindResult> bindEvent = new ObservableHelper<BindResult>();

    /**
     * ACK futures by the id of the event they answer.
     */
    private final Map<String, DefaultObservableFuture<Object[]>> acks = new HashMap<String, DefaultObservableFuture<Object[]>>();

    private volatile SocketIoSignalConnection connection;
    private volatile boolean connected;
    private volatile String clientId;
    private volatile String token;
    private UserAgent userAgent;
    private DefaultObservableFuture<Void> connectFuture;

    public SocketIoSignalProvider(SocketIoSignalConnectionFactory connectionFactory, NingSignalsSubscribeActor subscribeActor,
                                  SilenceOnTheLineBufferedOrderedQueueFactory queueFactory, ExecutorService eventExecutor) {
        this.connectionFactory = connectionFactory;
        this.subscribeActor = subscribeActor;
        this.eventExecutor = eventExecutor;
        this.queue = queueFactory.create(new Observer<DeliveredMessage>() {
            @Override
            public void notify(Object sender, DeliveredMessage item) {
                fire(signalReceivedEvent, item);
            }
        });
    }

    @Override
    public synchronized ObservableFuture<Void> connect(UserAgent userAgent, String clientId, String token) {
        this.userAgent = userAgent;
        this.clientId = clientId;
        this.token = token;

        if (connection != null) {
            connection.close();
            failAcks(new IllegalStateException("Connection replaced"));
        }

        if (connectFuture != null) {
            connectFuture.setFailure(new IllegalStateException("Connection replaced"));
        }

        connectFuture = new DefaultObservableFuture<Void>(this);
        connection = connectionFactory.create();
        connection.open(new ConnectionListener(connection));

        return connectFuture;
    }

    @Override
    public ObservableFuture<SubscribeResult> subscribe(String sessionKey, String subscriptionId, String channel) {
        return subscribeActor.subscribe(sessionKey, clientId, subscriptionId, channel);
    }

    @Override
    public ObservableFuture<ObservableFuture<Object[]>> emit(String channel, String event) {
        try {
            return new FakeObservableFuture<ObservableFuture<Object[]>>(this, sendEvent(channel, new JSONArray().put(event)));
        } catch (Exception e) {
            return new FakeFailingObservableFuture<ObservableFuture<Object[]>>(this, e);
        }
    }

    @Override
    public void ping() {
        SocketIoSignalConnection current = connection;

        if (current != null) {
            current.keepAlive();
        } else if (userAgent != null) {
            connect(userAgent, clientId, token);
        }
    }

    @Override
    public synchronized ObservableFuture<Void> disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
            failAcks(new IllegalStateException("Disconnected"));
        }

        setConnected(false);

        return new FakeObservableFuture<Void>(this, null);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public ObservableHelper<DeliveredMessage> getSignalReceivedEvent() {
        return signalReceivedEvent;
    }

    @Override
    public ObservableHelper<Void> getConnectionChangedEvent() {
        return connectionChangedEvent;
    }

    @Override
    public ObservableHelper<Throwable> getExceptionEvent() {
        return exceptionEvent;
    }

    @Override
    public ObservableHelper<BindResult> getBindEvent() {
        return bindEvent;
    }

    /**
     * Writes the event and returns the future of its ACK. The ACK is registered while the
     * connection's id is known and before the reader can see the answer.
     */
    private ObservableFuture<Object[]> sendEvent(String name, JSONArray args) throws Exception {
        SocketIoSignalConnection current = connection;

        if (current == null) {
            throw new IllegalStateException("Not connected");
        }

        DefaultObservableFuture<Object[]> ack = new DefaultObservableFuture<Object[]>(this);
        String data = new JSONObject().put("name", name).put("args", args).toString();

        synchronized (acks) {
            acks.put(current.send(new SocketIoMessage(MessageType.EVENT, 0, null, data)), ack);
        }

        return ack;
    }

    private void bind(final SocketIoSignalConnection source) throws Exception {
        JSONObject userAgentJson = SignalsUtil.toJson(userAgent).put("category", String.valueOf(userAgent.getCategory()));
        JSONObject bind = new JSONObject()
                .put("clientId", clientId == null ? JSONObject.NULL : clientId)
                .put("token", token == null ? JSONObject.NULL : token)
                .put("userAgent", userAgentJson);

        sendEvent("bind", new JSONArray().put(bind)).addObserver(new Observer<ObservableFuture<Object[]>>() {
            @Override
            public void notify(Object sender, ObservableFuture<Object[]> item) {
                if (!item.isSuccess()) {
                    return;
                }

                BindResult result = gson.fromJson(String.valueOf(item.getResult()[0]), BindResult.class);
                clientId = result.getClientId();
                token = result.getToken();
                source.bound();
                setConnected(true);
                fire(bindEvent, result);

                synchronized (SocketIoSignalProvider.this) {
                    connectFuture.setSuccess(null);
                }
            }
        });
    }

    private void onMessage(SocketIoMessage message) throws Exception {
        if (message.getType() == MessageType.ACK) {
            // "<id>+[args]", or a bare "<id>" without args
            String data = message.getData();
            int plus = data.indexOf('+');
            String id = plus < 0 ? data : data.substring(0, plus);
            JSONArray args = plus < 0 ? new JSONArray() : new JSONArray(data.substring(plus + 1));
            Object[] result = new Object[args.length()];

            for (int i = 0; i < result.length; i++) {
                result[i] = args.get(i);
            }

            DefaultObservableFuture<Object[]> ack;

            synchronized (acks) {
                ack = acks.remove(id);
            }

            if (ack != null) {
                ack.setSuccess(result);
            }
        } else if (message.getType() == MessageType.EVENT) {
            JSONObject event = new JSONObject(message.getData());
            JSONArray args = event.optJSONArray("args");

            if ("signal".equals(event.optString("name")) && args != null) {
                for (int i = 0; i < args.length(); i++) {
                    queue.add(gson.fromJson(args.get(i).toString(), DeliveredMessage.class));
                }
            }
        } else if (message.getType() == MessageType.ERROR) {
            fire(exceptionEvent, new Exception("Signal server error: " + message.getData()));
        }
    }

    private void failAcks(Throwable cause) {
        Map<String, DefaultObservableFuture<Object[]>> pending;

        synchronized (acks) {
            pending = new HashMap<String, DefaultObservableFuture<Object[]>>(acks);
            acks.clear();
        }

        for (DefaultObservableFuture<Object[]> ack : pending.values()) {
            ack.setFailure(cause);
        }
    }

    private void setConnected(boolean connected) {
        boolean changed = this.connected != connected;
        this.connected = connected;

        if (changed) {
            fire(connectionChangedEvent, null);
        }
    }

    private <T> void fire(final ObservableHelper<T> event, final T item) {
        eventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                event.notifyObservers(SocketIoSignalProvider.this, item);
            }
        });
    }

    /**
     * Ignores everything from a connection that connect() or disconnect() has since replaced.
     */
    private class ConnectionListener implements SocketIoSignalConnection.Listener {

        private final SocketIoSignalConnection source;

        ConnectionListener(SocketIoSignalConnection source) {
            this.source = source;
        }

        @Override
        public void onOpen() {
            if (source != connection) {
                return;
            }

            try {
                bind(source);
            } catch (Exception e) {
                LOGGER.error("Could not bind", e);
                fire(exceptionEvent, e);
            }
        }

        @Override
        public void onMessage(SocketIoMessage message) {
            if (source != connection) {
                return;
            }

            try {
                SocketIoSignalProvider.this.onMessage(message);
            } catch (Exception e) {
                LOGGER.error("Could not handle " + message, e);
            }
        }

        @Override
        public void onClose(Throwable cause) {
            if (source != connection) {
                return;
            }

            setConnected(false);
            failAcks(cause != null ? cause : new IllegalStateException("Connection closed"));

            if (cause != null) {
                fire(exceptionEvent, cause);

                synchronized (SocketIoSignalProvider.this) {
                    connectFuture.setFailure(cause);
                }
            }
        }
    }
}
