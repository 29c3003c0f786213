/*
 * Lets a command expose a single integer id that identifies it.
 */
package com.valdetec.android.ui.wizard;

public interface IWizardCommand {
    int getCommandId();
}
