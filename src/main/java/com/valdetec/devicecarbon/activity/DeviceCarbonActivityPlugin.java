/*
 * Base plugin for an activity hosted by the broker framework. It gives subclasses typed access to
 * their hosting activity and receives the service connect and disconnect callbacks. Those
 * callbacks and onInit do nothing here, so subclasses override only what they need.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Service;
import android.content.Context;

import com.valdetec.android.ui.NonConfigurationObjects;
import com.valdetec.framework.ActivityPlugin;
import com.valdetec.framework.ActivityPluginHost;
import com.valdetec.framework.Application;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.service.BrokerServiceConnection;

/**
 * Base activity plugin that is notified when the backing service connects or disconnects.
 */
public class DeviceCarbonActivityPlugin<T extends ApplicationAwareActivity, TConfiguration extends Configuration> extends ActivityPlugin<T, NonConfigurationObjects, ActivityPluginHost<T, NonConfigurationObjects>> implements BrokerServiceConnection<TConfiguration> {

    protected Context getContext() {
        return getActivity();
    }

    /**
     * Returns the inherited context field, typed as the activity T; getContext and
     * getApplicationContext both go through this same object.
     */
    protected T getActivity() {
        return context;
    }

    protected Context getApplicationContext() {
        // The cast always holds because T is bounded by ApplicationAwareActivity.
        return ((ApplicationAwareActivity) context).getApplicationContext();
    }

    @Override
    public void onServiceConnected(Service sender, Application<TConfiguration> application) {
    }

    @Override
    public void onServiceDisconnected(Service sender, Application<TConfiguration> item) {
    }

    @Override
    protected void onInit() {
    }
}
