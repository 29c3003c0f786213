/*
 * Builds confirmation and progress dialogs through two abstract factories, getDialogBuilder and
 * getProgressDialog, so a subclass picks the concrete dialog classes while this class holds the
 * shared setup. Each int overload turns its resource ids into strings with getString and hands off
 * to the String overload. The String overloads set only the parts that are present, parse titles
 * and messages as HTML with the title wrapped in bold tags, and return the created Dialog. Button
 * clicks dismiss the dialog first and then report to the IDialogCallback.
 */
package com.valdetec.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.valdetec.util.StringUtil;

public abstract class BaseDialogBuilder implements IDialogBuilder {


    /**
     * Ids of 1 or less become null in getString, so passing 0 for a label or message leaves that
     * part out of the dialog.
     */
    public Dialog getGenericConfirmationDialog(Activity activity, final IDialogCallback callback, View customView, int title, Drawable icon, int message, int positiveLabel, int negativeLabel, boolean cancelable) {
        return getGenericConfirmationDialog(activity, callback, customView, getString(activity, title), icon, getString(activity, message), getString(activity, positiveLabel), getString(activity, negativeLabel), cancelable);
    }

    @Override
    public Dialog getGenericConfirmationDialog(Activity activity, final IDialogCallback callback, View customView, String title, Drawable icon, String message, String positiveLabel, String negativeLabel, boolean cancelable) {
        IAlertDialogBuilder builder = getDialogBuilder(activity);

        if (customView != null) {
            builder.setView(customView);
        }

        if (!StringUtil.isNullOrEmpty(title)) {
            // The title goes through Html.fromHtml inside bold tags, so any markup in the title
            // text is interpreted rather than shown literally.
            builder.setTitle(Html.fromHtml("<b>" + title + "</b>"));
        }

        if (icon != null) {
            builder.setIcon(icon);
        }

        if (!StringUtil.isNullOrEmpty(message)) {
            builder.setMessage(Html.fromHtml(message));
        }

        // Only a null label skips the button; an empty label still adds one, unlike the title and
        // message, which are skipped when null or empty.
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener reacts only to BUTTON_POSITIVE, and it dismisses the dialog
                    // before calling the callback, so the callback runs with the dialog already
                    // closing.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            callback.handlePositiveSelection();
                            break;
                    }
                }
            });
        }

        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Same pattern as the positive button: dismiss first, then report the
                        // negative choice.
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            callback.handleNegativeSelection();
                            break;
                    }
                }
            });
        }

        builder.setCancelable(cancelable);

        // Whatever the subclass's create() returns is handed back directly as the Dialog.
        return builder.create();
    }

    @Override
    public Dialog getGenericProgressDialog(Activity activity, int title, int message, int style, boolean cancelable) {
        return getGenericProgressDialog(activity, getString(activity, title), getString(activity, message), style, cancelable);
    }

    @Override
    public Dialog getGenericProgressDialog(Activity activity, String title, String message, int style, boolean cancelable) {
        IProgressDialog dialog = getProgressDialog(activity);

        if (!StringUtil.isNullOrEmpty(title)) {
            dialog.setTitle(Html.fromHtml("<b>" + title + "</b>"));
        }

        if (!StringUtil.isNullOrEmpty(message)) {
            dialog.setMessage(Html.fromHtml(message));
        }

        dialog.setProgressStyle(style);
        dialog.setCancelable(cancelable);

        // The cast only succeeds if getProgressDialog returns an object that is also a Dialog; any
        // other implementation throws ClassCastException here.
        return (Dialog) dialog;
    }

    protected String getString(Context context, int resId) {
        // Only ids greater than 1 are looked up, so 0, 1 and negative values all give null, which
        // the String overloads treat as an absent part.
        if (resId > 1) {
            return context.getString(resId);
        }

        return null;
    }

    /**
     * A method for returning a new {@link IProgressDialog} to abstract the lowest common denominator
     * interface for a Progress dialog. Basically, a subset of the ProgressDialog api.
     *
     * @param context base context for the dialog
     * @return A newly constructed, configured {@link IProgressDialog}
     */
    protected abstract IProgressDialog getProgressDialog(Context context);


    /**
     * A method for returning a new {@link com.valdetec.android.ui.dialogs.BaseDialogBuilder.IAlertDialogBuilder} to abstract the lowest common denominator
     * interface for a Dialog builder. Basically, a subset of the AlertDialog.Builder api.
     *
     * @param context base context for the dialog
     * @return A {@link com.valdetec.android.ui.dialogs.BaseDialogBuilder.IAlertDialogBuilder}
     */
    protected abstract IAlertDialogBuilder getDialogBuilder(Context context);

    /**
     * TBuilder is the builder type each setter returns, and TDialog is the Dialog subtype that
     * create() produces.
     */
    public static interface IAlertDialogBuilder<TBuilder, TDialog extends Dialog> {

        TBuilder setView(View view);

        public TBuilder setTitle(CharSequence title);

        TBuilder setCancelable(boolean cancelable);

        TBuilder setIcon(Drawable icon);

        public TDialog create();

        TBuilder setMessage(CharSequence message);

        TBuilder setNegativeButton(CharSequence cancel, DialogInterface.OnClickListener onClickListener);

        TBuilder setPositiveButton(CharSequence ok, DialogInterface.OnClickListener onClickListener);

    }

    /**
     * These are the only progress-dialog operations the base class uses: title, message, style and
     * cancelability.
     */
    public static interface IProgressDialog {
        void setMessage(CharSequence message);

        void setTitle(CharSequence title);

        void setCancelable(boolean cancelable);

        void setProgressStyle(int style);
    }
}
