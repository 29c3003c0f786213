package com.valdetec.framework.config;

/**
 * A plugin that carries state across configuration changes in the host's config object.
 */
public interface ConfigurationAware<T> {

    void save(T object);

    void load(T object);

}
