/*
 * Android service that builds an Application on creation and forwards every Broker publish,
 * subscribe and unsubscribe call to it. onCreate holds a wake lock while it creates the
 * application, adds two ProxyPlugins for "/core" and "/app", initializes it and publishes
 * "/app/started". Each intent handled by doWakefulWork is republished as
 * "/intent/received/<action>". Teardown goes through destroyableHelper, to which the application
 * and an executor shutdown hook are linked. Clients reach the service and its application through
 * the binder returned by onBind.
 */
package com.valdetec.framework.service;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Stage;
import com.valdetec.android.WakefulService;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.concurrent.ExecutorFactory;
import com.valdetec.executors.DebuggingExecutor;
import com.valdetec.executors.WakeLockExecutor;
import com.valdetec.framework.Application;
import com.valdetec.framework.ProxyPlugin;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.lifecycle.CascadingDestroyableBase;
import com.valdetec.lifecycle.Destroyable;
import com.valdetec.lifecycle.DestroyableBase;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

/**
 * Allows you to quickly endow your service with an event bus (pub/sub) and plugin system.
 * 
 */
public abstract class BrokerService<TConfiguration extends Configuration> extends WakefulService implements Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrokerService.class);

    /**
     * Used in onCreate only after super.onCreate(), so it must be set by the time that call
     * returns.
     */
    @Inject
    WakeLockManager wakeLockManager;

    protected Application<TConfiguration> application = null;
    /**
     * Collects what must be torn down with the service: the executor hook added in getExecutor,
     * the application linked in onCreate, and anything passed to link. Its own onDestroy does
     * nothing.
     */
    protected CascadingDestroyableBase destroyableHelper = new CascadingDestroyableBase() {
        @Override
        protected void onDestroy() {

        }
    };

    /**
     * getApplication reads the field when called, so a client that calls it before onCreate has
     * set application gets null.
     */
    private final ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>> binder = new ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>>() {
        @Override
        public BrokerService<TConfiguration> getService() {
            return BrokerService.this;
        }

        @Override
        public Application<TConfiguration> getApplication() {
            return application;
        }
    };

    @Override
    public void onCreate() {
        // DEFAULT_STAGE is a static field, so this sets the stage for the whole process, not only
        // for this service.
        RoboGuice.DEFAULT_STAGE = Stage.DEVELOPMENT;

        super.onCreate();

        LOGGER.debug("BrokerService.onCreate()");

        // The key carries the subclass name, e.g. "onCreate:MyService". The finally block releases
        // the same key, so the lock ends whether startup succeeds or fails.
        String key = "onCreate:" + getClass().getSimpleName();
        wakeLockManager.acquire(key, 4000);

        try {
            // createApplication calls getExecutor, which links the executor's shutdown hook before
            // the application itself is linked below.
            application = createApplication();

            // Both proxies read the same plugin registry from the configuration, one under the
            // "/core" prefix and one under "/app".
            ProxyPlugin logging = new ProxyPlugin(application.configuration.getPluginRegistry(), "/core");
            ProxyPlugin features = new ProxyPlugin(application.configuration.getPluginRegistry(), "/app");

            application.addPlugin(logging);
            application.addPlugin(features);

            // Boot up the plugins and fire the started event to inform everyone!
            LOGGER.debug("Initializing application");
            application.init(null);

            LOGGER.debug("Starting application");
            // The service itself travels as the event's extra.
            application.publish("/app/started", this);

            // Chain us to the sub object
            destroyableHelper.link(application);
        } catch (Exception e) {
            LOGGER.error("Error creating application", e);
            // Startup fails with an unchecked exception. The application is then never linked for
            // teardown, though the executor hook may already be.
            throw new RuntimeException(e);
        } finally {
            LOGGER.debug("Finishing up");
            wakeLockManager.release(key);
        }
    }

    /**
     * In a BrokerService all work is just an event, we will publish it with the intent
     * as its extra.
     * <p/>
     * This will publish "/intent/received/:action"
     */
    @Override
    public boolean doWakefulWork(final Intent intent) {
        // A null intent publishes nothing and returns false. An action of "SYNC" becomes
        // "/intent/received/SYNC", and a null action gives "/intent/received/null".
        if (intent != null) {
            String uri = "/intent/received/" + intent.getAction();

            // The Intent is neither a Callback nor EventData, so this resolves to the varargs
            // overload and the intent is the event's single extra.
            publish(uri, intent);

            return true;
        }

        return false;
    }

    protected Application<TConfiguration> createApplication() throws Exception {
        TConfiguration configuration = getConfiguration();

        return createApplication(configuration);
    }

    /**
     * Each call builds a new executor through getExecutor and links another shutdown hook.
     */
    protected Application<TConfiguration> createApplication(TConfiguration configuration) {
        return new Application<TConfiguration>(configuration, getExecutor());
    }

    protected Executor getExecutor() {

        // Layers a thread pool named after the subclass inside a WakeLockExecutor tagged
        // "BrokerServiceExecutor", then a DebuggingExecutor. The toString override only changes
        // how the inner executor prints.
        final ExecutorService executorService = new DebuggingExecutor(new WakeLockExecutor(
                wakeLockManager,
                ExecutorFactory.newInstance(getThreadName()),
                "BrokerServiceExecutor") {
            @Override
            public String toString() {
                return "[BrokerService/WakeLockExecutor]";
            }
        });

        // Shut the executor down when this service is destroyed
        destroyableHelper.link(new DestroyableBase() {

            @Override
            protected void onDestroy() {
                // shutdownNow means queued tasks are dropped rather than run after the service is
                // destroyed.
                executorService.shutdownNow();
            }

        });

        return executorService;
    }

    private String getThreadName() {
        // this makes debugging easier
        return this.getClass().getSimpleName();
    }

    /**
     * Any exception thrown here propagates through createApplication and makes onCreate fail.
     */
    protected abstract TConfiguration getConfiguration() throws Exception;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder object.
        return binder;
    }

    public ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>> getBinder() {
        return binder;
    }

    /**
     * Each Broker method delegates to application, which is null until onCreate has set it.
     */
    @Override
    public void publish(String uri) {
        application.publish(uri);
    }

    @Override
    public void publish(String uri, Callback callback) {
        application.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... extras) {
        application.publish(uri, callback, extras);
    }

    @Override
    public void publish(String uri, EventData args) {
        application.publish(uri, args);
    }

    @Override
    public void publish(String uri, Object... extras) {
        application.publish(uri, extras);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        application.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        application.unsubscribe(uri, callback);
    }

    @Override
    public void onDestroy() {
        // Linked objects are destroyed before super.onDestroy(), so the application and executor
        // shut down while the service is still alive.
        this.destroyableHelper.destroy();

        super.onDestroy();
    }

    /**
     * Ties an extra object to the service's lifetime; unlink removes it so it is no longer
     * destroyed with the service.
     */
    public void link(Destroyable destroyable) {
        destroyableHelper.link(destroyable);
    }

    public void unlink(Destroyable destroyable) {
        destroyableHelper.unlink(destroyable);
    }

}
