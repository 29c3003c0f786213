/*
 * Declares no members; it serves only as a type that WizardPage implements.
 */
package com.valdetec.android.ui.wizard;

public interface IDialogWizard {
}
