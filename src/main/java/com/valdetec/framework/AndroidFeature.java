/*
 * Android Feature that copies the Context from the parent Application's configuration before
 * running the base init, and clears it after the base destroy.
 */
package com.valdetec.framework;

import android.content.Context;

import com.valdetec.framework.config.AndroidConfiguration;

public abstract class AndroidFeature extends Feature<AndroidConfiguration> {

    protected Context context;

    @Override
    public void init(Application<AndroidConfiguration> parent) {
        context = parent.configuration.context;
        super.init(parent);
    }

    @Override
    public void destroy() {
        super.destroy();
        context = null;
    }
}
