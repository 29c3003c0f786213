package com.valdetec.locator;

import com.valdetec.exceptions.ServiceLocatorInitializationException;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.MapUtil;
import com.valdetec.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *         This class represents the service locator implementation
 */
public class ServiceLocator {

    /**
     * Lazily created singleton. map and initializerSet are static but are only assigned in the
     * constructor, so they stay null until getInstance has run once.
     */
    private static volatile ServiceLocator serviceLocator = null;
    private static final Object lock = new Object();
    private static Map<String, Object> map = null;
    private static Set<IServiceLocatorInitializer> initializerSet = null;
    private boolean initialized = false;

    private ServiceLocator() {
        map = Collections.synchronizedMap(new HashMap<String, Object>());
        initializerSet = Collections.synchronizedSet(new LinkedHashSet<IServiceLocatorInitializer>());
    }

    /**
     * The lock makes sure only one instance is constructed when several threads race on first use.
     */
    public static ServiceLocator getInstance() {
        if (serviceLocator != null) {
            return serviceLocator;
        }
        synchronized (lock) {
            if (serviceLocator == null) {
                serviceLocator = new ServiceLocator();
            }
        }
        return serviceLocator;
    }

    /**
     * Looks up by simple class name, so the registered alias must match it, e.g. "Account" for
     * com.valdetec.app.Account.
     */
    public <T> T getService(Class<T> classObject) {
        if (map.containsKey(classObject.getSimpleName())) {
            return (T) map.get(classObject.getSimpleName());
        } else {
            return (T) initialize(classObject.getSimpleName());
        }
    }

    public <T> T getService(String className) {
        if (map.containsKey(className)) {
            return (T) map.get(className);
        } else {
            return (T) initialize(className);
        }
    }

    public void addInitializer(IServiceLocatorInitializer initializer) {
        initializerSet.add(initializer);
    }

    /**
     * Asks initializers in insertion order and caches the first non-null result under the given
     * name. If any initializer throws, the search stops and null is returned without caching.
     */
    private Object initialize(String className) {
        Object classObject = null;
        for (IServiceLocatorInitializer serviceLocatorInitializer : initializerSet) {
            try {
                classObject = serviceLocatorInitializer.getService(className);
            } catch (ServiceLocatorInitializationException e) {
                return null;
            }
            if (classObject != null) {
                break;
            }
        }
        if (classObject != null) {
            map.put(className, classObject);
        }
        // Null when no initializer produced the service.
        return map.get(className);
    }

    /**
     * Replaces any service already registered under the same alias.
     */
    public void initService(String classAlias, Object service) throws ServiceLocatorInitializationException {
        if (service == null) {
            throw new ServiceLocatorInitializationException("Invalid service. Null");
        }

        if (StringUtil.isNullOrEmpty(classAlias)) {
            throw new ServiceLocatorInitializationException("Invalid service key. Null");
        }
        map.put(classAlias, service);
    }

    /**
     * Drops cached services, runs every initializer, then discards them all. A second call throws
     * until new initializers are added, and later lookups of unknown names return null. If an
     * initializer throws, the set is kept and initialized stays false.
     */
    public void initialize() throws ServiceLocatorInitializationException {
        if (CollectionUtil.isNullOrEmpty(initializerSet)) {
            throw new ServiceLocatorInitializationException("No initializers found. There needs to be at least one initializer before running the initialize method.");
        }
        if (!MapUtil.isNullOrEmpty(map)) {
            map.clear();
        }
        for (IServiceLocatorInitializer serviceLocatorInitializer : initializerSet) {
            serviceLocatorInitializer.initialize();
        }
        initializerSet.clear();
        initialized = true;
    }

    public int getInitializersCount() {
        return CollectionUtil.isNullOrEmpty(initializerSet) ? 0 : initializerSet.size();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
