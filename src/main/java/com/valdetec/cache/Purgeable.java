/*
 * Contract for objects that can be told to purge their contents.
 */
package com.valdetec.cache;

public interface Purgeable {

    public void purge();

}
