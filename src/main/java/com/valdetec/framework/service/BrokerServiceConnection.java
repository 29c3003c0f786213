package com.valdetec.framework.service;

import android.app.Service;

import com.valdetec.framework.Application;
import com.valdetec.framework.config.Configuration;

public interface BrokerServiceConnection<T extends Configuration> {

    void onServiceConnected(Service service, Application<T> application);

    /**
     * Service and application are null when the service never connected.
     */
    void onServiceDisconnected(Service service, Application<T> application);

}
