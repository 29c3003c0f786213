package com.valdetec.api.signals;

import com.valdetec.important.ImportantTaskExecutor;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.timers.Timer;

import java.util.concurrent.ExecutorService;

/**
 * Makes socket connections to the signal server at "host:port".
 */
public class SocketIoSignalConnectionFactory {

    private final String hostPort;
    private final RetryStrategy retryStrategy;
    private ExecutorService executor;
    private Timer timer;

    public SocketIoSignalConnectionFactory(String hostPort, ImportantTaskExecutor importantTaskExecutor, RetryStrategy retryStrategy) {
        this.hostPort = hostPort;
        this.retryStrategy = retryStrategy;
    }

    public SocketIoSignalConnection create() {
        return new SocketIoSignalConnection(hostPort, executor, timer, retryStrategy);
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }
}
