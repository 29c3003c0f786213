/*
 * Binds a Context to a BrokerService subclass and hands the service and its Application to a
 * BrokerServiceConnection once connected. bindAsync sets bindPending and starts a thread that runs
 * run(), which binds only if the flag is still set, so an onDestroy in between cancels the bind.
 * bind starts the service, then binds through the application context with a fresh
 * ServiceConnectionProxy that unwraps the ServiceBinder. onDestroy reports the disconnect itself,
 * unbinds and drops the proxy.
 */
package com.valdetec.framework.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valdetec.framework.Application;
import com.valdetec.lifecycle.CascadingDestroyableBase;

/**
 * This lets you bind to a BrokerService and get a response when its available. You can then reference
 * the internal service and Application to begin subscribing/publishing etc.
 *
 */
public class BrokerServiceBinder extends CascadingDestroyableBase implements Runnable {

    ServiceConnectionProxy serviceProxy;
    Context context;
    BrokerServiceConnection connection;
    Class<?> clazz;
    /**
     * Guarded by this: set by bindAsync, cleared by run or onDestroy.
     */
    boolean bindPending;

    public BrokerServiceBinder(Context context, Class<?> clazz, BrokerServiceConnection connection) {
        this.context = context;
        this.connection = connection;
        this.clazz = clazz;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!bindPending) {
                return;
            }
            bindPending = false;
            // Binding happens under the same lock that onDestroy takes, so the two cannot
            // interleave.
            bind();
        }
    }

    /**
     * startService keeps the service running apart from the binding. The binding uses the
     * application context, the same one onDestroy unbinds through.
     */
    public void bind() {
        serviceProxy = new ServiceConnectionProxy(connection);
        context.startService(new Intent(context, clazz));
        context.getApplicationContext().bindService(new Intent(context, clazz), serviceProxy, Context.BIND_AUTO_CREATE);
    }

    /**
     * from main thread
     */
    public void bindAsync() {
        synchronized (this) {
            bindPending = true;
        }
        // The actual bind runs on a new thread, not on the caller's.
        Thread t = new Thread(this);
        t.start();
    }

    public void destroyAsync() {
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                onDestroy();
            }
        });
        t.start();
    }

    @Override
    protected synchronized void onDestroy() {
        bindPending = false;
        if (serviceProxy != null) {
            // The name is null because this code ends the binding, not the system. The connection
            // is told of the disconnect before the unbind.
            serviceProxy.onServiceDisconnected(null);
            context.getApplicationContext().unbindService(serviceProxy);
            serviceProxy = null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setConnection(BrokerServiceConnection connection) {
        this.connection = connection;
    }

    public BrokerServiceConnection getConnection() {
        return connection;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public static class ServiceConnectionProxy implements ServiceConnection {

        Application application;
        Service service;
        BrokerServiceConnection connection;

        public ServiceConnectionProxy(BrokerServiceConnection proxy) {
            this.connection = proxy;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Expects the IBinder to be a ServiceBinder, as BrokerService.onBind returns. The
            // service and application are kept so onServiceDisconnected can pass them back.
            this.service = ((ServiceBinder) service).getService();
            this.application = ((ServiceBinder) service).getApplication();
            connection.onServiceConnected(this.service, this.application);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When no connection was made, service and application are still null and are passed
            // on as null.
            if (connection != null) {
                connection.onServiceDisconnected(service, application);
            }
        }
    }
}
