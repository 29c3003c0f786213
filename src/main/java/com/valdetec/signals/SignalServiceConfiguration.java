/*
 * Base configuration for the signals service. setup injects this object and its plugin registry
 * through the RoboGuice injector, runs the parent setup, and then registers plugins in the order
 * utilities, core, basics; each step is a protected hook that a subclass can extend. It also holds
 * the account and presence and returns a cached ValdetecClient that subclasses build through
 * createValdetecClient.
 */
package com.valdetec.signals;

import android.app.Service;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.name.Named;
import com.valdetec.android.scheduler.SchedulerFeature;
import com.valdetec.api.ValdetecClient;
import com.valdetec.app.Account;
import com.valdetec.concurrency.AlarmManagerSchedulerModule;
import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.guice.GuicePluginRegistry;
import com.valdetec.framework.service.BrokerService;
import com.valdetec.signals.features.socketio.SignalsOverSocketIoModule;
import com.valdetec.signals2.presence.Presence;
import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;
import com.valdetec.workunit.ChanneledWorkUnitExecutorComponent;

import roboguice.RoboGuice;

public abstract class SignalServiceConfiguration extends AndroidConfiguration {

    @Inject
    @Named("serviceClass")
    private Class<? extends Service> serviceClass;

    @Inject
    protected CommonExecutorFactory executorFactory;

    protected Account account;
    protected Presence presence;

    protected volatile ValdetecClient valdetecClient;

    public SignalServiceConfiguration(Class<? extends BrokerService> serviceClass) {
        this(serviceClass, new GuicePluginRegistry());
    }

    protected SignalServiceConfiguration(Class<? extends BrokerService> serviceClass, PluginRegistry pluginRegistry) {
        super(pluginRegistry);

        // Because the field carries @Inject, injectMembers in setup later sets it again from the
        // binding named serviceClass.
        this.serviceClass = serviceClass;
    }

    @Override
    public void setup() {

        // Injection runs first so that serviceClass and executorFactory are filled before the
        // registered factories read them.
        Injector i = RoboGuice.getInjector(getContext());
        i.injectMembers(this);
        i.injectMembers(getPluginRegistry());

        super.setup();

        setupUtilities();
        setupCore();
        setupBasics();
    }

    protected void setupBasics() {

        getPluginRegistry().register("/app", new Factory<Plugin>() {
            @Override
            public Plugin create() {
                return new SchedulerFeature<>(serviceClass);
            }
        });

        addModule(SignalsOverSocketIoModule.class);
    }

    protected void setupUtilities() {
        getPluginRegistry().add(new AlarmManagerSchedulerModule());
    }

    protected void setupCore() {
        getPluginRegistry().register("/app", new Factory<Plugin>() {
            @Override
            public Plugin create() {
                // executorFactory is read when the plugin is created, not when it is registered.
                return new ChanneledWorkUnitExecutorComponent(executorFactory);
            }
        });
    }

    protected abstract ValdetecClient createValdetecClient(String sessionKey);

    /**
     * Synchronized so that concurrent callers share one client. Example: the first call with key A
     * creates a client for A; after the account's key becomes B, the next call sees the mismatch
     * and builds a new client. A null key never forces a rebuild. The account must be set before
     * this is called, because getAccount() is used at once.
     */
    public synchronized ValdetecClient getValdetecClient() {
        final String sessionKey = getAccount().getSessionKey();

        if (valdetecClient == null) {
            valdetecClient = createValdetecClient(sessionKey);
        }

        if (sessionKey != null && !StringUtil.equals(sessionKey, valdetecClient.getConnection().getSessionKey())) {
            // the session key has changed, recreate the client
            valdetecClient = createValdetecClient(sessionKey);
        }

        return valdetecClient;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }
}
