/*
 * Holds a string-keyed parameter map and a plugin registry, which is created here when none is
 * passed and is added as a child plugin. On init it calls bind and then setup. Subclasses override
 * setup to register plugins, for example through addModule.
 */
package com.valdetec.framework.config;

import com.valdetec.framework.Application;
import com.valdetec.framework.PluginBase;
import com.valdetec.util.PluginModule;

import java.util.HashMap;
import java.util.Map;

public class Configuration extends PluginBase<Application<? extends Configuration>> {

    public Map<String, Object> params = new HashMap<String, Object>();
	protected final PluginRegistry pluginRegistry;

    public Configuration(PluginRegistry pluginRegistry) {
        if (pluginRegistry == null) {
            pluginRegistry = new PluginRegistry();
        }

        this.pluginRegistry = pluginRegistry;

        // the registry lives and dies with this configuration.
        this.addPlugin(pluginRegistry);
    }

    public Configuration() {
        this(null);
    }

	@Override
	protected void onInit() {
        bind();
		setup();
	}

	private void bind() {
	}

	@Override
	protected void onDestroy() {
	}

	public void setup() {
		// override to configure plugins
	}

    /**
     * A null module is ignored. Otherwise the class is instantiated reflectively, so it needs an
     * accessible no-argument constructor; instantiation or access failures are rethrown unchecked.
     * The new instance is handed this configuration's registry.
     */
    protected void addModule(Class<? extends PluginModule> module) {
        if (module != null) {
            try {
                module.newInstance().init(getPluginRegistry());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

}
