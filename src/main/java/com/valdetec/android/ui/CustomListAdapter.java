/*
 * Array adapter that inflates each row from the factory's row layout and fills it through per-row
 * CustomView binders. A new row gets a CustomViewWrapper stored as the view's tag, and a recycled
 * row reuses its wrapper. The row's binder map is therefore fetched from the factory on first
 * bind, and each later bind only calls buildView with the item at that position.
 */
package com.valdetec.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.util.MapUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CustomListAdapter<M extends CustomModel, F extends CustomListViewFactory<M, ?, ?>> extends ArrayAdapter<M> {

    protected Activity activity;
    protected F customViewFactory;

    public CustomListAdapter(Activity activity, F customViewFactory, List<M> models) {
        // The factory must already hold rowResourceId, which its constructor sets through
        // setRowResourceId.
        super(activity, customViewFactory.rowResourceId, models);
        this.activity = activity;
        this.customViewFactory = customViewFactory;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        CustomViewWrapper<M> customViewWrapper = null;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating with attachToRoot false lets the list attach the row itself while the
            // parent's layout params still apply.
            rowView = inflater.inflate(customViewFactory.rowResourceId, parent, false);
            customViewWrapper = new CustomViewWrapper<M>(rowView, customViewFactory);
            rowView.setTag(customViewWrapper);
        } else {
            customViewWrapper = (CustomViewWrapper<M>) rowView.getTag();
        }
        M model = getItem(position);
        buildViews(customViewWrapper, model);
        return rowView;
    }

    protected void buildViews(CustomViewWrapper<M> customViewWrapper, M model) {
        if (customViewWrapper != null) {
            Map<Integer, CustomView<? extends View, M>> customViewMap = customViewWrapper.getCustomViews();
            Collection<CustomView<? extends View, M>> collection = customViewMap.values();

            // Rows whose factory returned a null or empty map are skipped, as are null binders
            // within the map.
            if (!MapUtil.isNullOrEmpty(customViewMap) && collection != null) {
                for (CustomView<? extends View, M> customView : customViewMap.values()) {
                    if (customView != null) {
                        customView.buildView(model);
                    }
                }
            }
        }
    }
}
