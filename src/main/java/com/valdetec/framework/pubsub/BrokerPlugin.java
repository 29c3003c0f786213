/*
 * Keeps callbacks in a directory keyed by uri and delivers each publish asynchronously. Every
 * publish overload wraps its arguments in EventData and hands a PubSubWorker to the executor. The
 * no-argument constructor builds its own three-thread pool and links a destroyable whose onDestroy
 * calls shutdownNow. A supplied executor is not shut down here.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;
import com.valdetec.lifecycle.DestroyableBase;
import com.valdetec.util.Directory;
import com.valdetec.util.Factory;
import com.valdetec.util.GenericLocalDirectory;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory implementation of the framework Broker interface.
 *
 */
public class BrokerPlugin<T extends Plugin<?>> extends PluginBase<T> implements Broker {

    private static final int BROKER_THREAD_POOL_SIZE = 3;
    private static final Logger LOGGER = LoggerFactory.getLogger(BrokerPlugin.class);
    private static final Object TEMP_PUBLISH_LOCK = new Object();

    /**
     * Each uri gets a new synchronized copy-on-write list from this factory. Iterating that list
     * sees a snapshot that concurrent adds and removes do not disturb.
     */
    final GenericLocalDirectory<String, Callback> directory = new GenericLocalDirectory<String, Callback>(
            new Factory<Collection<Callback>>() {
                @Override
                public Collection<Callback> create() {
                    return Collections.synchronizedList(new CopyOnWriteArrayList<Callback>());
                }
            });
    final Executor executor;

    public BrokerPlugin(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("ThreadPool cannot be null");
        }

        this.executor = executor;
    }

    public BrokerPlugin() {
        this(Executors.newFixedThreadPool(BROKER_THREAD_POOL_SIZE));

        // shut down our own pool when we are destroyed.
        this.link(new DestroyableBase() {
            @Override
            protected void onDestroy() {
                ((ExecutorService) BrokerPlugin.this.executor).shutdownNow();
            }

        });
    }

    @Override
    protected void onInit() {
        link(directory);
    }

    @Override
    public void publish(String uri) {
        publish(uri, new EventData());
    }

    @Override
    public void publish(String uri, EventData args) {
        // The lock is static, so only the debug log line is serialized across all instances;
        // dispatch is not.
        synchronized (TEMP_PUBLISH_LOCK) {
            LOGGER.debug("publish: " + uri + "   (" + args + ")");
        }

        Runnable worker = getWorker(LOGGER, directory, uri, args);

        // Once the owned pool has been shut down, a standard ThreadPoolExecutor rejects new tasks
        // with RejectedExecutionException.
        executor.execute(worker);
    }

    /**
     * Builds the Runnable that the executor runs for each publish; subclasses can override it to
     * change how delivery runs.
     */
    protected Runnable getWorker(Logger logger, Directory<String, Callback> directory, String uri, EventData args) {
        return new PubSubWorker(logger, directory, uri, args);
    }

    /**
     * args become the event's extras. The event's success and failure observers forward to
     * notifySuccess and notifyFailure on callback.
     */
    public void publish(String uri, Object[] args, final SucceedFailCallback callback) {

        EventData eventData = new EventData();

        eventData.extras = args;
        eventData.observeSuccess(new Callback() {
            @Override
            public void notify(String uri, EventData eventData) {
                callback.notifySuccess(uri, eventData);
            }
        });
        eventData.observeFailure(new Callback() {
            @Override
            public void notify(String uri, EventData eventData) {
                callback.notifyFailure(uri, eventData);
            }
        });

        publish(uri, eventData);
    }

    @Override
    public void publish(String uri, Object... args) {
        publish(uri, new EventData(args));
    }

    @Override
    public void publish(String uri, Callback callback) {
        publish(uri, new EventData(callback));
    }

    @Override
    public void publish(String uri, Callback callback, Object... extraArgs) {
        publish(uri, new EventData(callback, callback, extraArgs));
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        // Subscribe and unsubscribe lock the directory so that adds and removes for the same uri
        // do not interleave.
        synchronized (directory) {
            directory.add(uri, callback);
        }
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        synchronized (directory) {
            directory.remove(uri, callback);
        }
    }

    @Override
    protected void onDestroy() {
    }

    public Executor getExecutor() {
        return executor;
    }
}
