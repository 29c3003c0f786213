/*
 * RoboGuice preference activity that works as a Broker by forwarding publish, subscribe and
 * unsubscribe to a ServiceBoundActivityDelegate. The plugin registry and the service class to bind
 * are injected. The delegate is built in onCreate after super.onCreate, once RoboGuice has set
 * those fields, and it is torn down in onDestroy before super.onDestroy. The empty connection
 * callbacks at the end are hooks that the delegate calls when the service connects or disconnects,
 * so subclasses can override them.
 */
package com.valdetec.framework;

import android.app.Service;
import android.os.Bundle;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.service.BrokerServiceConnection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.RoboPreferenceActivity;

public class ServiceBoundRoboPreferenceActivity extends RoboPreferenceActivity implements BrokerServiceConnection, Broker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBoundRoboPreferenceActivity.class);
	/**
	 * Null until onCreate runs, so broker calls made before then throw.
	 */
	private ServiceBoundActivityDelegate delegate;

    @Inject
    @Named("pluginRegistry")
    @Singleton
    protected PluginRegistry pluginRegistry;

    /**
     * Service class that the delegate binds when the activity is created.
     */
    @Inject
	@Named("serviceClass")
    @Singleton
	private Class<? extends Service> serviceClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        delegate = new ServiceBoundActivityDelegate(this, serviceClass, pluginRegistry);
        delegate.onCreate();
	}

    @Override
	protected void onDestroy() {
        delegate.onDestroy();

		super.onDestroy();
	}

    @Override
    public void publish(String uri) {
        delegate.publish(uri);
    }

    @Override
    public void publish(String uri, EventData args) {
        delegate.publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... args) {
        delegate.publish(uri, args);
    }

    @Override
    public void publish(String uri, Callback callback) {
        delegate.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... args) {
        delegate.publish(uri, callback, args);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        delegate.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        delegate.unsubscribe(uri, callback);
    }

    /**
     * Called by the delegate after its agent is linked to the application; override to react.
     */
    @Override
    public void onServiceConnected(Service service, Application application) {

    }

    /**
     * Called by the delegate just before its agent is destroyed.
     */
    @Override
    public void onServiceDisconnected(Service service, Application application) {

    }
}
