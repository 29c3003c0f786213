package com.valdetec.framework;

import com.valdetec.framework.config.ConfigurationAware;

/**
 * Top of a plugin tree that lives in a context, such as an activity. The config object carries the
 * state of its ConfigurationAware plugins across configuration changes.
 */
public class PluginHost<T, TConfig> extends PluginBase<Plugin<?>> {

    protected T context;
    protected TConfig config;

    public PluginHost(T context, TConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * The plugins load the config only after they are initialised, so they already have their
     * context. A null config (fresh start) loads nothing.
     */
    @Override
    public void init(Plugin<?> parent) {
        super.init(parent);

        if (config != null) {
            for (Plugin plugin : plugins) {
                if (plugin instanceof ConfigurationAware) {
                    ((ConfigurationAware) plugin).load(config);
                }
            }
        }
    }

    public void save(TConfig config) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof ConfigurationAware) {
                ((ConfigurationAware) plugin).save(config);
            }
        }
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onDestroy() {
    }

}
