package com.valdetec.locator;

import com.valdetec.exceptions.ServiceLocatorInitializationException;

/**
 *         Service locator initializer
 */
public interface IServiceLocatorInitializer {

    /**
     *
     * @return An instance of the object specified in the configuration file
     * @throws ServiceLocatorInitializationException
     */
    public abstract Object getService(String classAlias) throws ServiceLocatorInitializationException;

    /**
     * ServiceLocator.initialize calls this on each registered initializer to register its services
     * up front.
     */
    public abstract void initialize() throws ServiceLocatorInitializationException;

}
