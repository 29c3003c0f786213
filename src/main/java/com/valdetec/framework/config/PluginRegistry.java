package com.valdetec.framework.config;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;
import com.valdetec.framework.pubsub.UriUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.ListDirectory;
import com.valdetec.util.PluginModule;
import com.valdetec.util.ReflectionFactory;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginRegistry extends PluginBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginRegistry.class);

    /**
     * Keyed by the registered uri. Each uri can hold several factories.
     */
    public ListDirectory<String, Factory<? extends Plugin>> directory = new ListDirectory<String, Factory<? extends Plugin>>();

    @Override
    protected void onInit() {
    }

    @Override
    protected void onDestroy() {
    }
    
    /**
     * Used for registering plugins, that can be used by URIs.
     *
     * The factory is used for every uri whose scopes include the registered uri.
     *
     * @param uri
     * @param factory
     * @param <T>
     */
    public <T extends Plugin> void register(String uri, Factory<T> factory) {

        // Both null and empty uris are rejected with a NullPointerException.
        if (StringUtil.isNullOrEmpty(uri)) {
            throw new NullPointerException("The uri cannot be null");
        }

        directory.add(uri, factory);

    }

    /**
     * For registering a plugin that you wish to have created
     * via reflection.
     *
     * @param uri The uri to register
     * @param clazz A non-null class that you want to use that extends plugin.
     * @param <T>
     */
    public <T extends Plugin> void register(String uri, Class<T> clazz) {

        // Wraps the class in a ReflectionFactory and registers it like any other factory.
        register(uri, new ReflectionFactory(clazz));

    }

    public void add(PluginModule module) {

        module.init(this);

    }

    /**
     * Creates one plugin per factory registered under each scope of the uri, in scope order. If no
     * factory matched, the result is null rather than an empty list. A factory that throws is
     * logged and skipped.
     */
    public List<Plugin> createAll(String uri) {

        Collection<String> scopes = UriUtil.parseIntoScopes(uri);

        // A uri that parses into no scopes is an error. Scopes with no factories are simply
        // skipped.
        if (CollectionUtil.isNullOrEmpty(scopes)) {
            throw new NullPointerException("The uri must have scopes");
        }

        List<Plugin> results = null;

        for (String scope : scopes) {

            Collection<Factory<? extends Plugin>> factories = directory.get(scope);

            if (CollectionUtil.isNullOrEmpty(factories)) {
                continue;
            }

            for (Factory<? extends Plugin> factory : factories) {
                try {
                    results = (List) CollectionUtil.add(results, (Plugin) factory.create());
                } catch (Exception e) {
                    LOGGER.error("Error creating plugin", e);
                }
            }

        }

        return results;

    }

}
