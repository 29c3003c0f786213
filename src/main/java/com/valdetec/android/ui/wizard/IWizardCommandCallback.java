/*
 * One-method callback for running a command; Wizard implements it but leaves runCommand to
 * subclasses.
 */
package com.valdetec.android.ui.wizard;

public interface IWizardCommandCallback {
    void runCommand(IWizardCommand command);
}
