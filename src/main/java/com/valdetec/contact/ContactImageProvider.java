/*
 * Declares a ResourceLoader that maps String keys to Drawable images, with no added members.
 */
package com.valdetec.contact;

import android.graphics.drawable.Drawable;

import com.valdetec.resource.ResourceLoader;

public interface ContactImageProvider extends ResourceLoader<String, Drawable> {

}
