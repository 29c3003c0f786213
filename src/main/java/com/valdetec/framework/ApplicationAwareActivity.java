/*
 * Base RoboGuice activity that builds an ActivityPluginHost in onCreate and relays its lifecycle,
 * menu, dialog and result callbacks to it, while a BrokerServiceBinder binds to the given service.
 * When the service connects, the delivered Application is stored and handed both to the activity's
 * own BrokerAgent and to the plugin host. Plugins come from a ProxyPlugin over the injected
 * registry and from getBasicPlugins. State survives configuration changes through
 * onRetainNonConfigurationInstance, whose object returns as the host's configuration on the next
 * onCreate.
 */
package com.valdetec.framework;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Injector;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.service.BrokerServiceBinder;
import com.valdetec.framework.service.BrokerServiceConnection;

import java.util.Collection;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * Extend this when you want your activity to be a client of the Application object
 */
public abstract class ApplicationAwareActivity<TYourActivity extends ApplicationAwareActivity, TYourConfigurationObjects, TYourConfiguration extends Configuration> extends RoboActivity implements BrokerServiceConnection {

    private final static Logger LOGGER = LoggerFactory.getLogger(ApplicationAwareActivity.class);

    /**
     * Set when the service connects and cleared to null when it disconnects.
     */
    public Application<TYourConfiguration> application;

    protected ActivityPluginHost<TYourActivity, TYourConfigurationObjects> pluginHost;

    // currently it's solely used for ProxyPlugin
    @Inject
    @Named("pluginRegistry")
    @Singleton
    protected PluginRegistry pluginRegistry;

    // activity name will be set in ProxyPlugin to find all appropriate plugins from PluginRegistry
    protected String activityName = getClass().getCanonicalName();

    protected BrokerServiceBinder binder;
    private BrokerAgent broker;

    /**
     * Subclasses name the service class to bind; the binder reports back to this activity as its
     * BrokerServiceConnection.
     */
    protected ApplicationAwareActivity(Class<? extends Service> serviceClazz) {
        this.binder = new BrokerServiceBinder(this, serviceClazz, this);
        this.broker = new BrokerAgent();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLastNonConfigurationInstance gives the object saved by
        // onRetainNonConfigurationInstance, or null on a fresh start, and it becomes the host's
        // configuration.
        this.pluginHost = new ActivityPluginHost<TYourActivity, TYourConfigurationObjects>((TYourActivity) this, (TYourConfigurationObjects) getLastNonConfigurationInstance());

        pluginHost.link(binder);
        pluginHost.link(broker);
        // Binding is started here, before the plugins are added and the host is initialized.
        binder.bind();

        if (pluginRegistry != null) {
            pluginHost.addPlugin(new ProxyPlugin(pluginRegistry, "/activity/" + activityName));
        }

        initBasicPlugins(pluginHost);

        // init runs only once all plugins are in place, and before the onCreate fan-out.
        pluginHost.init(null);

        // Failures from plugin onCreate are logged and then rethrown unchanged.
        try {
            pluginHost.onCreate(savedInstanceState);
        } catch (RuntimeException e) {
            LOGGER.error("Error with pluginHost.onCreate", e);
            throw e;
        }
    }

    /**
     * Each basic plugin gets its fields injected by this activity's RoboGuice injector before it
     * is added to the host.
     */
    private void initBasicPlugins(ActivityPluginHost<TYourActivity, TYourConfigurationObjects> pluginHost) {
        Collection<Plugin> plugins = getBasicPlugins();
        Injector injector = RoboGuice.getInjector(this);

        for (Plugin plugin : plugins) {
            injector.injectMembers(plugin);
            pluginHost.addPlugin(plugin);
        }
    }

    /**
     * Returns an empty list by default; subclasses override it to supply their plugins.
     */
    protected Collection<Plugin> getBasicPlugins() {
        return new LinkedList<Plugin>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        pluginHost.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        pluginHost.onRestart();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // With no host, as after onDestroy, the superclass handles the call; while a host exists,
        // the superclass version is not called at all.
        if (pluginHost != null) {
            pluginHost.onPrepareDialog(id, dialog, bundle);
        } else {
            super.onPrepareDialog(id, dialog, bundle);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        return pluginHost != null ? pluginHost.onCreateDialog(id, bundle) : super.onCreateDialog(id, bundle);
    }

    @Override
    protected void onPause() {
        // Plugins pause before the broker agent does, and onResume reverses this, resuming the
        // agent before the plugins.
        pluginHost.onPause();
        pluginHost.broker.pause();
        super.onPause();
    }

    @Override
    public void onContentChanged() {
        pluginHost.onContentChanged();
        super.onContentChanged();
    }

    @Override
    protected void onStop() {
        pluginHost.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The host is destroyed before the references are dropped, and the binder is destroyed
        // explicitly as well.
        this.pluginHost.destroy();
        this.pluginHost = null;
        this.broker = null;
        this.binder.destroy();
        this.binder = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pluginHost.broker.resume();
        pluginHost.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return pluginHost != null ? pluginHost.onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (pluginHost != null) {
            pluginHost.onCreateContextMenu(menu, v, menuInfo);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        return pluginHost != null ? pluginHost.onContextItemSelected(menuItem) : super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return pluginHost != null ? pluginHost.onOptionsItemSelected(menuItem) : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pluginHost.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // A fresh object from newInstance is filled by the plugin host's save and returned for the
        // next onCreate.
        TYourConfigurationObjects result = this.newInstance();
        this.pluginHost.save(result);
        return result;
    }

    protected abstract TYourConfigurationObjects newInstance();

    @Override
    public void onServiceConnected(Service service, Application application) {
        // broker is null once onDestroy has run, hence the checks.
        if (broker != null) {
            broker.setBroker(application);
        }

        this.application = application;

        if (pluginHost != null) {
            pluginHost.onServiceConnected(service, application);
        }
    }

    @Override
    public void onServiceDisconnected(Service service, Application application) {
        // Disconnect destroys the agent but keeps the field, and does not notify the plugin host.
        if (broker != null) {
            broker.destroy();
        }

        this.application = null;
    }
}
