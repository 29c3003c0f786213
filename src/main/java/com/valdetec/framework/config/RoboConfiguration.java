package com.valdetec.framework.config;

import android.content.Context;

import com.google.inject.Injector;
import com.valdetec.framework.guice.GuicePluginRegistry;

import roboguice.RoboGuice;

public class RoboConfiguration extends AndroidConfiguration {

    public RoboConfiguration(Context applicationContext) {
        super(new GuicePluginRegistry());
        setContext(applicationContext);
    }

    /**
     * The injector is looked up from the context, so the context must be set first. The registry
     * is member-injected before super.setup, so subclass setup sees it injected.
     */
    @Override
    public void setup() {
        // bootstrap robo's magic
        Injector roboInjector = RoboGuice.getInjector(getContext());

        // inject into ourself
        roboInjector.injectMembers(this);

        // prime the pump on the registry.
        // the registry has injection also.
        roboInjector.injectMembers(getPluginRegistry());
        
        super.setup();
    }

}
