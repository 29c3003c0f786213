package com.valdetec.locator;

import com.valdetec.exceptions.ServiceLocatorInitializationException;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 *         Initializes the service locator from properties mapping aliases to class names
 */
public class PropertiesServiceLocatorInitializer implements IServiceLocatorInitializer {

    private Properties properties;

    public PropertiesServiceLocatorInitializer(Properties properties) {
        this.properties = properties;
    }

    /**
     * Reads the alias-to-class mapping from the stream. A null stream or a read failure throws
     * ServiceLocatorInitializationException.
     */
    public PropertiesServiceLocatorInitializer(InputStream is) throws ServiceLocatorInitializationException {
        setProperties(is);
    }

    private void setProperties(InputStream is) throws ServiceLocatorInitializationException {
        if (is == null) {
            throw new ServiceLocatorInitializationException("Failed to load the configuration file: null input stream");
        } else {
            try {
                properties = new Properties();
                // load a properties file
                properties.load(is);
            } catch (IOException e) {
                throw new ServiceLocatorInitializationException("Failed to load the configuration file", e);
            }
        }
    }

    @Override
    public void initialize() throws ServiceLocatorInitializationException {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();

        // Each key is an alias and its value a fully qualified class name, and every class is
        // instantiated eagerly. A blank value or an unloadable class stops the loop, and aliases
        // registered before it stay registered.
        for (Object key : properties.keySet()) {
            serviceLocator.initService(key.toString().trim(), getClassInstance(getClassName(key.toString())));
        }
    }

    /**
     * Rejects a missing or empty value. The name is trimmed, so whitespace around it in the file
     * is tolerated.
     */
    private String getClassName(String propName) throws ServiceLocatorInitializationException {
        String className = properties.getProperty(propName);
        if (StringUtil.isNullOrEmpty(className)) {
            throw new ServiceLocatorInitializationException("Failed to locate class for property: " + propName);
        }
        return className.trim();
    }

    private Object getClassInstance(String className) throws ServiceLocatorInitializationException {
        try {
            // Needs an accessible no-arg constructor. Any reflection failure is wrapped in
            // ServiceLocatorInitializationException.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new ServiceLocatorInitializationException("Failed to get initialize the service locator", e);
        }
    }

    @Override
    public Object getService(String classAlias) throws ServiceLocatorInitializationException {
        // A null or empty alias yields null rather than an exception, so ServiceLocator moves on
        // to the next initializer.
        if (StringUtil.isNullOrEmpty(classAlias)) {
            return null;
        }
        // Creates a new instance on every call; caching is left to ServiceLocator.
        if (properties.containsKey(classAlias))
            return getClassInstance(getClassName(classAlias));
        return null;
    }
}
