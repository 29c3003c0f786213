package com.valdetec.framework;

import com.valdetec.lifecycle.Destroyable;

public interface Plugin<T> extends Destroyable {

    void init(T parent);

    void addPlugin(Plugin plugin);

}
