package com.valdetec.android.ui.layout;

/**
 * A layout that reports changes in the visibility of the soft keyboard.
 */
public interface IKeyboardAwareLayout {
    IKeyboardEvent getKeyboardEvent();
    /**
     * With a null event, KeyboardEventsDelegate sends no notifications.
     */
    void setKeyboardEvent(IKeyboardEvent keyboardEvent);
}
