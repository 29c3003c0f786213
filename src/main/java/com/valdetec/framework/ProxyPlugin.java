package com.valdetec.framework;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.CollectionUtil;

import java.util.List;

/**
 * Bootstraps the plugins registered under the given name.
 *
 * On init() it asks the registry to createAll() for that name and adds each created plugin to the parent.
 *
 */
public class ProxyPlugin extends PluginBase {

    String name;
    PluginRegistry registry;

    public ProxyPlugin(PluginRegistry registry, String name) {
        this.name = name;
        this.registry = registry;
    }

    @Override
    protected void onInit() {
        List<Plugin> list = registry.createAll(name);

        // A null or empty result from the registry leaves the parent unchanged.
        if (CollectionUtil.isNullOrEmpty(list)) {
            return;
        }

        for (Plugin plugin : list) {
            // Null entries are skipped rather than handed to addPlugin.
            if (plugin == null) {
                continue;
            }

            parent.addPlugin(plugin);
        }
    }

    @Override
    protected void onDestroy() {
        // With the registry dropped, a later onInit would throw NullPointerException.
        registry = null;
    }
}
