package com.valdetec.menu;

import android.content.Context;

/**
 *         Context menu provider interface
 */
public interface ContextMenuProvider<T> {

    /**
     * Shows a context menu for the given object within the supplied Android context.
     */
    void show(Context context, T object);

}
