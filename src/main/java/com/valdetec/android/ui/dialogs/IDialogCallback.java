/*
 * Receives the user's choice from a two-button confirmation dialog.
 */
package com.valdetec.android.ui.dialogs;

public interface IDialogCallback {

    void handlePositiveSelection();

    void handleNegativeSelection();
}
