/*
 * Extends the plugin registry so that each plugin built by createAll gets member injection from
 * the RoboGuice injector of the registry's context. The context must be set before init, either by
 * field injection or directly, because init throws on a null context. Until init runs, the
 * injector is null.
 */
package com.valdetec.framework.guice;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.CollectionUtil;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;

/**
 * Hooks up the registry with member injection, so created plugins get their dependencies injected.
 *
 */
public class GuicePluginRegistry extends PluginRegistry {

    @Inject
    @ContextSingleton
    Context context;

    Injector injector;

    @Override
    protected void onInit() {
        super.onInit();

        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        injector = RoboGuice.getInjector(context);
    }

    @Override
    public List<Plugin> createAll(String uri) {
        List<Plugin> plugins = super.createAll(uri);

        // A null or empty result is returned unchanged. Injection is skipped, and the plugins are
        // returned uninjected, when init has not yet set the injector.
        if (CollectionUtil.isNullOrEmpty(plugins) ||
                injector == null) {
            return plugins;
        }

        // inject into all of the plugins.
        for (Plugin plugin : plugins) {
            if (plugin == null) {
                continue;
            }

            injector.injectMembers(plugin);
        }

        return plugins;
    }
}
