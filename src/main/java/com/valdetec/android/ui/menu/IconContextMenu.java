/*
 * Shows an IconMenuAdapter's items as a list in an AlertDialog and forwards taps to one
 * OnClickListener set through setOnClickListener. Items go in through addItem and out through
 * clear, and both act on the shared adapter, so they change what any dialog built on it shows.
 * createMenu either builds a new dialog or reuses the one passed in.
 */
package com.valdetec.android.ui.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * This is a general purpose icon ContextMenu.
 */
public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private IconMenuAdapter adapter;
    private Context context;
    private DialogInterface.OnClickListener listener;

    public IconContextMenu(Context context, IconMenuAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * With a previousDialog the adapter, icon and listeners are not set again; only the title is
     * updated, and the dialog must be an AlertDialog or the cast throws.
     */
    public Dialog createMenu(String menuTitle,Integer menuIcon, Dialog previousDialog) {
        AlertDialog menu;
        if (previousDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (menuIcon != null)
                builder.setIcon(menuIcon);
            builder.setInverseBackgroundForced(true);
            // The listener field is read at click time, so a listener set after createMenu still
            // receives clicks.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    if (listener != null) {
                        IconContextMenuItem data = (IconContextMenuItem) adapter.getItem(i);
                        // The listener gets a null dialog, and in place of the position it gets
                        // the tapped item's actionTag as its which argument.
                        listener.onClick(null, data.actionTag);
                    }
                }
            });
            menu = builder.create();
            // Both handlers are no-ops, so cancel and dismiss cause no further action here.
            menu.setOnCancelListener(this);
            menu.setOnDismissListener(this);
        } else {
            menu = (AlertDialog) previousDialog;
        }
        menu.setTitle(menuTitle);
        return menu;
    }

    public void addItem(String title, Drawable icon, int clickActionTag) {
        adapter.addItem(new IconContextMenuItem(title, icon, clickActionTag));
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    public void onDismiss(DialogInterface dialog) {
        // do nothing
    }

    public void onCancel(DialogInterface dialog) {
        // do nothing
    }

    public void clear() {
        adapter.clear();
    }
}
