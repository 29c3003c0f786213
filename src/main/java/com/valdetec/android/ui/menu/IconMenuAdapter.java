/*
 * Backs a list of IconContextMenuItem entries, inflating one row per item from layoutId and
 * filling its label and, when an image view id is given, its icon. Adding and clearing items lock
 * the list and then call notifyDataSetChanged. The action tag of each item serves as its row id,
 * and an optional callback is told every time a row id is requested.
 */
package com.valdetec.android.ui.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdetec.concurrency.Callback;

import java.util.ArrayList;

/**
 * <code>IconMenuAdapter</code> is an implementation for
 * <code>ListAdapter</code>.
 */
public class IconMenuAdapter extends BaseAdapter {
    /**
     * The list of menu items.
     */
    private final ArrayList<IconContextMenuItem> menuItems;
    private final int layoutId;
    /**
     * Null, as set by the constructors without an image id, means rows never look up an icon view.
     */
    private final Integer imageViewId;
    private final int labelId;
    private Context context;
    /**
     * Null unless passed in; when set, getItemId reports each requested position to it.
     */
    private Callback<Object, Integer> callback;


    public IconMenuAdapter(Context context, int layoutId, int imageViewId, int labelId) {
        this.menuItems = new ArrayList<IconContextMenuItem>();
        this.layoutId = layoutId;
        this.imageViewId = imageViewId;
        this.labelId = labelId;
        this.context = context;
    }

    public IconMenuAdapter(Context context, int layoutId, int labelId) {
        this.menuItems = new ArrayList<IconContextMenuItem>();
        this.layoutId = layoutId;
        this.imageViewId = null;
        this.labelId = labelId;
        this.context = context;
    }

    public IconMenuAdapter(Context context, int layoutId, int labelId, Callback<Object, Integer> callback) {
        this.menuItems = new ArrayList<IconContextMenuItem>();
        this.layoutId = layoutId;
        this.imageViewId = null;
        this.labelId = labelId;
        this.context = context;
        this.callback = callback;
    }

    public IconMenuAdapter(Context context, int layoutId, int imageViewId, int labelId, Callback<Object, Integer> callback) {
        this.menuItems = new ArrayList<IconContextMenuItem>();
        this.layoutId = layoutId;
        this.imageViewId = imageViewId;
        this.labelId = labelId;
        this.context = context;
        this.callback = callback;
    }

    public void addItem(IconContextMenuItem menuItem) {
        // The list is locked for every read and write, but notifyDataSetChanged is called after
        // the lock is released.
        synchronized (menuItems) {
            menuItems.add(menuItem);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        synchronized (menuItems) {
            return menuItems.size();
        }
    }

    public Object getItem(int location) {
        synchronized (menuItems) {
            // A location at or past the end gives null; a negative one reaches ArrayList.get and
            // throws IndexOutOfBoundsException.
            return (menuItems.size() > location) ? menuItems.get(location) : null;
        }
    }

    // Uses the item's action tag as its id, or -1 when out of range.
    public long getItemId(int location) {
        // The callback gets the position before the range check, so out-of-range positions are
        // reported too.
        if (callback != null)
            callback.onComplete(null, location);

        synchronized (menuItems) {
            return (menuItems.size() > location) ? menuItems.get(location).actionTag : -1;
        }
    }

    public View getView(int location, View convertView, ViewGroup parent) {
        IconContextMenuItem item = (IconContextMenuItem) getItem(location);
        // A recycled convertView is reused, so each visible part is set on every call to overwrite
        // old row content.
        View view = (convertView != null) ? convertView : View.inflate(context, layoutId, null);
        if (imageViewId != null) {
            ImageView imageView = (ImageView) view.findViewById(imageViewId);
            if (imageView != null)
                if (item.image != null) {
                    // The icon is set as the view's background, and a missing icon hides the view
                    // with GONE so it takes no space.
                    imageView.setBackgroundDrawable(item.image);
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
        }
        // The label view must exist in the layout under labelId, since it is used without a null
        // check.
        TextView label = (TextView) view.findViewById(labelId);
        label.setText(item.text);
        return view;
    }

    public void clear() {
        synchronized (menuItems) {
            menuItems.clear();
        }
        notifyDataSetChanged();
    }
}
