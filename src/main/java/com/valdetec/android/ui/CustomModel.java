/*
 * Marker interface that bounds the model type used by adapters, factories and CustomView binders.
 */
package com.valdetec.android.ui;

public interface CustomModel {

}
