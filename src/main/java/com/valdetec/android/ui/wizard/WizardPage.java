/*
 * Base for one wizard step shown as a dialog: a subclass supplies its stage number, neighbouring
 * pages and dialog, and takes results through notify. The sub-stage is one integer in shared
 * preferences under a fixed key, so every page reads and writes the same stored value.
 */
package com.valdetec.android.ui.wizard;

import android.app.Activity;
import android.app.Dialog;

import com.valdetec.util.SharedPreferencesManager;

public abstract class WizardPage implements IDialogWizard {

    private static final String DIALOG_SUB_STAGE = "DIALOG_SUB_STAGE";

    protected Wizard wizard;

    protected Activity activity;

    protected Dialog dialog;

    public WizardPage(Wizard wizard) {
        this.wizard = wizard;
        // Read from the wizard's field, so the wizard's constructor must have run before any page
        // is built.
        activity = wizard.activity;
    }

    /**
     * Only getDialog()'s return value is null-checked, but the dialog field is what gets shown, so
     * getDialog() must also assign that field.
     */
    public void show(){
        if (this.getDialog() != null) {
            dialog.show();
        }
    }

    public abstract int getStage();

    protected abstract WizardPage getNext();

    protected abstract WizardPage getPrev();

    protected abstract Dialog getDialog();

    public abstract <T> void notify(boolean result, T object);

    public abstract void reset();

    public abstract void onDestroy();

    /**
     * Returns the persisted sub stage of the page, used by pages that run
     * an operation in steps.
     */
    public int getSubStage(){
        return SharedPreferencesManager.getInstance(activity).getInt(DIALOG_SUB_STAGE);
    }

    protected void setSubStage(int stage){
        SharedPreferencesManager.getInstance(activity).putInt(DIALOG_SUB_STAGE, stage);
    }
}
