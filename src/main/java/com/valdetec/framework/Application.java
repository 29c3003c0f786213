/*
 * Root of the plugin tree: holds the configuration and forwards each publish, subscribe and
 * unsubscribe call unchanged to an inner Broker. The constructors decide that broker: one supplied
 * by the caller, a BrokerPlugin on a given Executor, or by default a BrokerPlugin on a new
 * single-thread executor. Brokers that are Destroyable are linked to the application.
 */
package com.valdetec.framework;

import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerPlugin;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.lifecycle.Destroyable;
import com.valdetec.lifecycle.DestroyableBase;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application is the plugin host... It's the top of the plugin tree?
 */
public class Application<TConfiguration extends Configuration> extends PluginBase<NullPlugin> implements Broker {

    /**
     * This needs to be accessible in case we need any variables from the settings
     */
    public TConfiguration configuration;

    /**
     * The Broker that publish and subscribe calls are passed to
     */
    private Broker broker;

    /**
     * The cast holds because the delegated constructor always creates a BrokerPlugin; the linked
     * destroyable stops the default executor with shutdownNow, which interrupts tasks still
     * running.
     */
    public Application(TConfiguration configuration) {
        this(configuration, Executors.newSingleThreadExecutor());

        link(new DestroyableBase() {
            @Override
            protected void onDestroy() {
                ExecutorService executor = (ExecutorService) ((BrokerPlugin) Application.this.broker).getExecutor();
                executor.shutdownNow();
            }
        });
    }

    /**
     * Unlike the Executor constructor, this one does not add the configuration as a plugin, and
     * links the broker only if it is Destroyable.
     */
    public Application(TConfiguration configuration, Broker broker) {
        this.configuration = configuration;
        this.broker = broker;

        if (this.broker instanceof Destroyable) {
            link((Destroyable) this.broker);
        }
    }

    public Application(TConfiguration configuration, Executor executor) {
        this.broker = new BrokerPlugin(executor);
        this.link((Destroyable) this.broker);

        this.configuration = configuration;
        // The configuration itself becomes a child plugin of the application.
        addPlugin(configuration);
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onDestroy() {
    }

    @Override
    public void publish(String uri) {
        broker.publish(uri);
    }

    @Override
    public void publish(String uri, EventData args) {
        broker.publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... args) {
        broker.publish(uri, args);
    }

    @Override
    public void publish(String uri, Callback callback) {
        broker.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... args) {
        broker.publish(uri, callback, args);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        broker.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        broker.unsubscribe(uri, callback);
    }

}
