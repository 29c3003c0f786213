/*
 * Declares the dialog factory contract: each kind of dialog, confirmation or progress, is offered
 * once with string-resource ids and once with ready-made strings. Confirmation dialogs report the
 * button the user chose to an IDialogCallback, and progress dialogs take a style value plus a
 * cancelable flag.
 */
package com.valdetec.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Simple interface for rendering dialogs.
 */
public interface IDialogBuilder {

    /**
     * Each int argument is a string resource id for the matching String in the overload below.
     */
    public Dialog getGenericConfirmationDialog(final Activity activity, final IDialogCallback callback, View customView, int title, Drawable icon, int message, int positiveLabel, int negativeLabel, boolean cancelable);

    public Dialog getGenericConfirmationDialog(final Activity activity, final IDialogCallback callback, View customView, String title, Drawable icon, String message, String positiveLabel, String negativeLabel, boolean cancelable);

    public Dialog getGenericProgressDialog(Activity activity, int title, int message, int style, boolean cancelable);

    public Dialog getGenericProgressDialog(Activity activity, String title, String message, int style, boolean cancelable);


}
