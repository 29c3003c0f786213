/*
 * Per-row holder kept as a row view's tag. It asks the factory for the row's binder map on first
 * use and caches the result.
 */
package com.valdetec.android.ui;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CustomViewWrapper<M extends CustomModel> {

    private Map<Integer, CustomView<? extends View, M>> customViewMap = new HashMap<Integer, CustomView<? extends View, M>>();
    private View rowView;
    private CustomListViewFactory<M, ?, ?> customViewFactory;

    public CustomViewWrapper(View rowView, CustomListViewFactory<M, ?, ?> customViewFactory) {
        this.rowView = rowView;
        this.customViewFactory = customViewFactory;
    }

    public Map<Integer, CustomView<? extends View, M>> getCustomViews() {
        // A null or empty map is fetched again on every call, so a factory that returns an empty
        // map is asked again on each bind.
        if (customViewMap == null || customViewMap.isEmpty()) {
            customViewMap = customViewFactory.getCustomViews(rowView);
        }
        return customViewMap;
    }
}
