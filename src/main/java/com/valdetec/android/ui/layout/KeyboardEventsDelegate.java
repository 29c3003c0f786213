/*
 * Holds a single IKeyboardEvent listener and decides keyboard visibility from height values that a
 * layout passes in during its own measure pass.
 */
package com.valdetec.android.ui.layout;

import android.view.View;

/**
 * Delegate for a custom layout to call from its onMeasure.
 */
public class KeyboardEventsDelegate implements IKeyboardAwareLayout {

    private IKeyboardEvent keyboardEvent;

    /**
     * Compares the height size taken from the spec with actualHeight; e.g. a spec size of 800 with
     * actualHeight 1200 reports true, 600 reports false, and 800 reports nothing.
     */
    void onMeasure(int heightMeasureSpec, int actualHeight) {
        if(getKeyboardEvent() != null){
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            if (actualHeight > height) {
                getKeyboardEvent().onVisibilityChanged(true);
            }
            else if (actualHeight < height){
                getKeyboardEvent().onVisibilityChanged(false);
            }
        }
    }

    @Override
    public IKeyboardEvent getKeyboardEvent() {
        return keyboardEvent;
    }

    /**
     * @param keyboardEvent the keyboard event
     */
    @Override
    public void setKeyboardEvent(IKeyboardEvent keyboardEvent) {
        this.keyboardEvent = keyboardEvent;
    }
}
