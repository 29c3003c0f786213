/*
 * Registers SignalsFeature under "/app" when the plugin registry initialises this module.
 */
package com.valdetec.signals.features.socketio;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.PluginModule;

public class SignalsOverSocketIoModule implements PluginModule {
    @Override
    public void init(PluginRegistry pluginRegistry) {
        pluginRegistry.register("/app", SignalsFeature.class);
    }
}
