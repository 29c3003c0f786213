package com.valdetec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the cloud's signal server (not the real one). Listens on 127.0.0.1 only and speaks the
 * wire protocol written in the README: plain TCP, UTF-8, one socket.io-0.9-style frame
 * "type:id:endpoint:data" per line. Sends "1:::" on accept, answers bind with a client id and token
 * (kept, so a re-bind with the same pair keeps them), answers keep-alives with "4:::{}", acknowledges
 * every other event that carries an id, and pushes "signal" events when {@link #push} is called.
 */
public class StubSignalServer {

    private final ServerSocket serverSocket;
    private final AtomicInteger counter = new AtomicInteger();
    /** clientId -> token of every client id ever minted. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** clientId -> the socket that bound with it last. */
    private final Map<String, Client> clients = new HashMap<String, Client>();
    private final List<String> emitted = Collections.synchronizedList(new ArrayList<String>());
    private volatile String refuseBind;
    private final List<String> keepAlives = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean silent;

    public StubSignalServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-signals-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Client> open;
        synchronized (this) {
            open = new ArrayList<Client>(clients.values());
        }
        for (Client client : open) {
            client.close();
        }
    }

    /** While reason is non-null every bind is answered with "7:::reason" and the socket is closed. */
    public void setRefuseBind(String reason) {
        refuseBind = reason;
    }

    /** Keep-alives received so far from the socket bound with clientId. */
    public int getKeepAlives(String clientId) {
        return Collections.frequency(keepAlives, clientId);
    }

    /** While true, keep-alives are counted but not answered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Closes the socket bound with clientId from the server's side; false when none is. */
    public boolean drop(String clientId) {
        Client client;
        synchronized (this) {
            client = clients.get(clientId);
        }
        if (client != null) {
            client.close();
        }
        return client != null;
    }

    /** True when this client id was handed out by bind (the API server checks it on subscribe). */
    public synchronized boolean isKnownClient(String clientId) {
        return clientId != null && tokens.containsKey(clientId);
    }

    /** True when a socket is currently bound with this client id. */
    public synchronized boolean isConnected(String clientId) {
        return clients.containsKey(clientId);
    }

    /** Every event emitted by a phone (other than bind), as "clientId channel args". */
    public List<String> getEmitted() {
        synchronized (emitted) {
            return new ArrayList<String>(emitted);
        }
    }

    /**
     * Sends a "signal" event to the socket bound with clientId. The content goes as the signal's
     * content string. Returns false when no socket is bound with that id.
     */
    public boolean push(String clientId, String type, String event, String content) {
        Client client;
        synchronized (this) {
            client = clients.get(clientId);
        }
        if (client == null) {
            return false;
        }
        JsonObject signal = new JsonObject();
        signal.addProperty("type", type);
        signal.addProperty("event", event);
        signal.addProperty("content", content);
        JsonArray args = new JsonArray();
        args.add(signal);
        JsonObject frame = new JsonObject();
        frame.addProperty("name", "signal");
        frame.add("args", args);
        return client.send("5:::" + frame);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Client client = new Client(serverSocket.accept());
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        client.readLoop();
                    }
                }, "stub-signals-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private synchronized String[] bind(Client client, String clientId, String token) {
        if (clientId == null || token == null || !token.equals(tokens.get(clientId))) {
            int n = counter.incrementAndGet();
            clientId = "c" + n;
            token = "t" + n + "-" + Long.toHexString(System.nanoTime());
            tokens.put(clientId, token);
        }
        unbind(client);
        client.clientId = clientId;
        clients.put(clientId, client);
        return new String[]{clientId, token};
    }

    private synchronized void unbind(Client client) {
        if (client.clientId != null && clients.get(client.clientId) == client) {
            clients.remove(client.clientId);
        }
    }

    private class Client {
        final Socket socket;
        final Writer writer;
        volatile String clientId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized boolean send(String frame) {
            try {
                writer.write(frame + "\n");
                writer.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            unbind(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            send("1:::");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!handle(line.split(":", 4))) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the phone went away
            }
            close();
        }

        /** Returns false when the socket is to be closed. */
        boolean handle(String[] frame) {
            if (frame.length < 4) {
                return true;
            }
            String type = frame[0];
            String id = frame[1].endsWith("+") ? frame[1].substring(0, frame[1].length() - 1) : frame[1];
            String data = frame[3];
            if ("0".equals(type)) {
                send("0:::");
                return false;
            } else if ("2".equals(type) || ("4".equals(type) && (data.isEmpty() || "{}".equals(data)))) {
                keepAlives.add(clientId);
                if (!silent) {
                    send("4:::{}");
                }
            } else if ("5".equals(type)) {
                JsonObject event = JsonParser.parseString(data).getAsJsonObject();
                String name = event.get("name").getAsString();
                JsonArray args = event.has("args") ? event.getAsJsonArray("args") : new JsonArray();
                JsonArray reply = new JsonArray();
                if ("bind".equals(name) && refuseBind != null) {
                    send("7:::" + refuseBind);
                    return false;
                } else if ("bind".equals(name)) {
                    JsonObject request = args.size() > 0 ? args.get(0).getAsJsonObject() : new JsonObject();
                    String[] pair = bind(this, string(request.get("clientId")), string(request.get("token")));
                    JsonObject bound = new JsonObject();
                    bound.addProperty("clientId", pair[0]);
                    bound.addProperty("token", pair[1]);
                    reply.add(bound);
                } else {
                    emitted.add(clientId + " " + name + " " + args);
                }
                if (!id.isEmpty()) {
                    send("6:::" + id + "+" + reply);
                }
            }
            return true;
        }
    }

    private static String string(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
