/*
 * Lets an implementer report the Class object for its service type T.
 */
package com.valdetec.android;

public interface ServiceClassAware<T> {
    public Class<T> getServiceClass();
}
