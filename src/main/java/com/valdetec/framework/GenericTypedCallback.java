/*
 * Callback receiving an event URI, its EventData and a value of type T.
 */
package com.valdetec.framework;

import com.valdetec.framework.pubsub.EventData;

public interface GenericTypedCallback<T> {

    void notify(String URI, EventData e, T type);

}
