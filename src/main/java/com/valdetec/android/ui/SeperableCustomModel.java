/*
 * Model that carries its own row layout resource id in a public mutable field.
 */
package com.valdetec.android.ui;

public class SeperableCustomModel implements CustomModel {

    public int rowLayoutResId;

    public SeperableCustomModel(int rowLayoutResId) {
        this.rowLayoutResId = rowLayoutResId;
    }
}
