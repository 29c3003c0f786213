/*
 * Binds one child view of a row to a model: the view is fixed at construction, and buildView
 * refreshes it for each model shown.
 */
package com.valdetec.android.ui;

import android.view.View;

public abstract class CustomView<V extends View, M extends CustomModel> {

    protected V view;

    public CustomView(V view) {
        this.view = view;
    }

    public abstract void buildView(M model);
}
