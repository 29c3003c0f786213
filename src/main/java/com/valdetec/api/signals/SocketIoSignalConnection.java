package com.valdetec.api.signals;

import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.signals.features.sockets.socketio.MessageType;
import com.valdetec.signals.features.sockets.socketio.SocketIoMessage;
import com.valdetec.signals.features.sockets.socketio.SocketIoSpec;
import com.valdetec.timers.Timeout;
import com.valdetec.timers.Timer;
import com.valdetec.timers.TimerTask;
import com.valdetec.util.DataConversionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain TCP socket to the signal server carrying one socket.io frame per line (UTF-8, "\n").
 * Connecting runs on the executor and reading on a thread of its own. The server opens with a
 * CONNECT frame, which is reported as onOpen. Until close() is called, every drop is followed by a
 * reconnect after the RetryStrategy's interval in seconds.
 */
public class SocketIoSignalConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketIoSignalConnection.class);

    private static final int CONNECT_TIMEOUT = 20000;
    /**
     * Seconds to wait for the answer to a keep-alive before the socket is dropped.
     */
    private static final int KEEP_ALIVE_TIMEOUT = 30;

    public interface Listener {
        void onOpen();

        void onMessage(SocketIoMessage message);

        void onClose(Throwable cause);
    }

    private final String host;
    private final int port;
    private final ExecutorService executor;
    private final Timer timer;
    private final RetryStrategy retryStrategy;
    private final SocketIoSpec spec = new SocketIoSpec();

    private Listener listener;
    private volatile Socket socket;
    private volatile boolean closed;
    private volatile int attempts;
    private Timeout keepAliveTimeout;

    public SocketIoSignalConnection(String hostPort, ExecutorService executor, Timer timer, RetryStrategy retryStrategy) {
        int colon = hostPort.lastIndexOf(':');
        this.host = hostPort.substring(0, colon);
        this.port = Integer.parseInt(hostPort.substring(colon + 1));
        this.executor = executor;
        this.timer = timer;
        this.retryStrategy = retryStrategy;
    }

    public void open(Listener listener) {
        this.listener = listener;
        executor.execute(connectTask);
    }

    /**
     * Writes the frame with the next id from the spec and returns that id.
     */
    public synchronized String send(SocketIoMessage message) throws IOException, DataConversionException {
        write(spec.restore(message));
        return message.getId();
    }

    /**
     * Called once a bind succeeds: the next drop is retried after the first interval again.
     */
    public void bound() {
        attempts = 0;
    }

    public synchronized void keepAlive() {
        try {
            write(spec.keepAlive());
        } catch (IOException e) {
            LOGGER.warn("Keep-alive failed: " + e);
            drop();
            return;
        }

        if (keepAliveTimeout == null) {
            keepAliveTimeout = timer.newTimeout(new TimerTask() {
                @Override
                public void run(Timeout timeout) {
                    LOGGER.warn("No answer to the keep-alive, dropping the socket");
                    drop();
                }
            }, KEEP_ALIVE_TIMEOUT, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends DISCONNECT and closes the socket for good.
     */
    public void close() {
        closed = true;

        try {
            send(new SocketIoMessage(MessageType.DISCONNECT, 0, null, null));
        } catch (Exception e) {
            LOGGER.debug("Could not send disconnect: " + e);
        }

        drop();
    }

    private void write(String frame) throws IOException {
        Socket current = socket;

        if (current == null) {
            throw new IOException("Not connected");
        }

        OutputStream out = current.getOutputStream();
        out.write((frame + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private void drop() {
        Socket current = socket;

        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing socket: " + e);
            }
        }
    }

    private synchronized void keepAliveAnswered() {
        if (keepAliveTimeout != null) {
            keepAliveTimeout.cancel();
            keepAliveTimeout = null;
        }
    }

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (closed) {
                return;
            }

            final Socket current = new Socket();

            try {
                current.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            } catch (IOException e) {
                LOGGER.warn("Could not connect to " + host + ":" + port + ": " + e);
                dropped(e);
                return;
            }

            socket = current;

            // close() may have run while this was connecting.
            if (closed) {
                drop();
                return;
            }

            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(current);
                }
            }, "SignalsReader");
            reader.setDaemon(true);
            reader.start();
        }
    };

    private void read(Socket current) {
        Throwable cause = null;

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"));
            String line;

            while ((line = in.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }

                SocketIoMessage message;

                try {
                    message = spec.convert(line);
                } catch (RuntimeException | DataConversionException e) {
                    LOGGER.warn("Skipping malformed frame: " + line);
                    continue;
                }

                if (message.getType() == MessageType.CONNECT) {
                    listener.onOpen();
                } else if (spec.isKeepAlive(message)) {
                    keepAliveAnswered();
                } else {
                    listener.onMessage(message);
                }
            }

            cause = new IOException("Closed by the server");
        } catch (Exception e) {
            cause = e;
        }

        drop();
        keepAliveAnswered();
        dropped(cause);
    }

    /**
     * Reports the drop and, unless close() was called, schedules the next attempt.
     */
    private void dropped(Throwable cause) {
        socket = null;

        if (closed) {
            listener.onClose(null);
            return;
        }

        listener.onClose(cause);

        int delay = retryStrategy.retryIntervalInSeconds(attempts++);
        LOGGER.debug("Reconnecting in " + delay + " s");
        timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) {
                executor.execute(connectTask);
            }
        }, delay, TimeUnit.SECONDS);
    }
}
