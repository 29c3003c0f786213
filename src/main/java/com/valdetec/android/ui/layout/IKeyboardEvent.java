/*
 * Gets told whether the soft keyboard has become visible or hidden.
 */
package com.valdetec.android.ui.layout;

public interface IKeyboardEvent {
    void onVisibilityChanged(boolean visibilty);
}
