/*
 * Adds an Android Context to the plugin configuration. The no-argument constructor passes null, so
 * the base class creates its own registry.
 */
package com.valdetec.framework.config;

import android.content.Context;

public class AndroidConfiguration extends Configuration {

    public Context context;

    public AndroidConfiguration() {
        super(null);
    }
    
    public AndroidConfiguration(PluginRegistry pluginRegistry) {
        super(pluginRegistry);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
