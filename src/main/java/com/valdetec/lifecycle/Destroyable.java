package com.valdetec.lifecycle;

public interface Destroyable {

    void destroy();

    boolean isDestroyed();

}
