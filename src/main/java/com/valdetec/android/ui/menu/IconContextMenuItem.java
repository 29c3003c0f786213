package com.valdetec.android.ui.menu;

import android.graphics.drawable.Drawable;

/**
 * Immutable menu entry; click listeners and getItemId receive actionTag, not the item's position.
 */
public class IconContextMenuItem {
    /**
     * The Label of the item
     */
    public final CharSequence text;
    /**
     * The Icon of the item
     */
    public final Drawable image;
    /**
     * The tag for the <code>onClick</code> listener.
     */
    public final int actionTag;

    public IconContextMenuItem(CharSequence text, Drawable image, int actionTag) {
        this.text = text;
        this.image = image;
        this.actionTag = actionTag;
    }
}
