/*
 * Base for factories that describe a list row. Subclasses choose the row layout id, map child view
 * ids to CustomView binders for an inflated row, and supply the list view.
 */
package com.valdetec.android.ui;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public abstract class CustomListViewFactory<M extends CustomModel, L, A extends Activity> {

    public int rowResourceId;
    public A activity;

    public CustomListViewFactory(A activity) {
        this.activity = activity;
        // Runs inside the base constructor, so subclass fields initialised in their own
        // constructors are not yet set when it is called.
        setRowResourceId();
    }

    public abstract Map<Integer, CustomView<? extends View, M>> getCustomViews(View rowView);

    public abstract void setRowResourceId();

    public abstract L getListView(Activity activity);

    /**
     * Null binders are never stored, so the map only ever holds usable entries.
     */
    protected void appendView(Map<Integer, CustomView<? extends View, M>> customViews, int resId, CustomView<? extends View, M> customView) {
        if (customView != null) {
            customViews.put(resId, customView);
        }
    }
}
