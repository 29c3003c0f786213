package com.valdetec.framework.service;

import android.app.Service;
import android.os.Binder;

import com.valdetec.framework.Application;

/**
 * The in-process binder a BrokerService returns from onBind.
 */
public abstract class ServiceBinder<TService extends Service, TApplication extends Application> extends Binder {

    public abstract TService getService();

    public abstract TApplication getApplication();

}
