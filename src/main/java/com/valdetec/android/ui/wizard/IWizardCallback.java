/*
 * Declares no members, so implementing it adds only a type.
 */
package com.valdetec.android.ui.wizard;

public interface IWizardCallback {
}
