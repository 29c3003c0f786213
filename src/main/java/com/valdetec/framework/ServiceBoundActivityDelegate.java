/*
 * Gives an activity its own broker agent, linked to a bound service. onCreate must run first: it
 * creates the agent, binds the service, optionally adds a ProxyPlugin that loads the plugins
 * registered for the activity, and then inits the agent. Publish, subscribe and unsubscribe go
 * straight to the agent, so they throw a NullPointerException before onCreate or after onDestroy.
 * When the service connects, the agent gets the application as its broker, and then the activity,
 * which must itself implement BrokerServiceConnection, is told.
 */
package com.valdetec.framework;

import android.app.Service;
import android.content.Context;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.service.BrokerServiceBinder;
import com.valdetec.framework.service.BrokerServiceConnection;

class ServiceBoundActivityDelegate implements BrokerServiceConnection, Broker {

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final PluginRegistry pluginRegistry;

    private BrokerAgent broker;
    private BrokerServiceBinder binder;

    /**
     * A null pluginRegistry means that no plugins are loaded for the activity.
     */
    public ServiceBoundActivityDelegate(Context context, Class<? extends Service> serviceClass, PluginRegistry pluginRegistry) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.pluginRegistry = pluginRegistry;
    }

    public void onCreate() {
        broker = new BrokerAgent();
        binder = new BrokerServiceBinder(context, serviceClass, this);

        binder.bind();

        // For an activity class named MainActivity, the plugins are created under the name
        // /activity/MainActivity.
        if (pluginRegistry != null) {
            // The path names the hosting activity, taken from the context's class.
            broker.addPlugin(new ProxyPlugin(pluginRegistry, "/activity/" + context.getClass().getSimpleName()));
        }

        broker.init(null);
    }

    public void onDestroy() {
        // Each part is destroyed only while still live, because onServiceDisconnected may already
        // have destroyed the agent.
        if (broker != null && !broker.isDestroyed()) {
            broker.destroy();
        }
        if (binder != null && !binder.isDestroyed()) {
            binder.destroy();
        }

        // With the fields cleared, a later onServiceConnected skips setBroker, and any forwarding
        // call throws.
        broker = null;
        binder = null;
    }

    public void publish(String uri) {
        broker.publish(uri);
    }

    public void publish(String uri, EventData args) {
        broker.publish(uri, args);
    }

    public void publish(String uri, Object... args) {
        broker.publish(uri, args);
    }

    public void publish(String uri, Callback callback) {
        broker.publish(uri, callback);
    }

    public void publish(String uri, Callback callback, Object... args) {
        broker.publish(uri, callback, args);
    }

    public void subscribe(String uri, Callback callback) {
        broker.subscribe(uri, callback);
    }

    public void unsubscribe(String uri, Callback callback) {
        broker.unsubscribe(uri, callback);
    }

    @Override
    public void onServiceConnected(Service service, Application application) {
        // Attach the agent to the application's broker before notifying the activity
        if (broker != null) {
            broker.setBroker(application);
        }

        ((BrokerServiceConnection)context).onServiceConnected(service, application);
    }

    @Override
    public void onServiceDisconnected(Service service, Application application) {
        ((BrokerServiceConnection)context).onServiceDisconnected(service, application);

        // Destroy the brokerage agent
        if (broker != null && !broker.isDestroyed()) {
            broker.destroy();
        }
    }
}
