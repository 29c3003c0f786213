package com.valdetec.util;

import java.util.List;

/**
 * Picks one of a list of options.
 */
public abstract class SelectionStrategyBase<T> {

    protected List<T> options;
    protected int size;

    public void setOptions(List<T> options) {
        this.options = options;
        this.size = options == null ? 0 : options.size();
    }

    public abstract T select();

}
