package com.valdetec.util;

import com.valdetec.framework.config.PluginRegistry;

/**
 * Registers plugins with a registry.
 */
public interface PluginModule {

    void init(PluginRegistry pluginRegistry);

}
