/*
 * Adapts a drawable loader into a byte loader, the reverse of ByteToDrawableLoader. query takes
 * the drawable for a key, casts it to BitmapDrawable and converts its bitmap with
 * ImageUtil.bitmapToByteArray. search is passed straight to the wrapped loader without converting
 * anything.
 */
package com.valdetec.resources;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valdetec.resource.DefaultResourceLoader;
import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.ImageUtil;

public  class DrawableToByteLoader extends DefaultResourceLoader<String, byte[]>{
    private final ResourceLoader<String, Drawable> nameLoader;

    public DrawableToByteLoader(ResourceLoader<String, Drawable> nameLoader) {
        this.nameLoader = nameLoader;
    }

    @Override
    public boolean search(String key) throws Exception {
        return nameLoader.search(key);
    }

    @Override
    public byte[] query(String key) throws Exception {
        // A Drawable that is not a BitmapDrawable makes this cast throw ClassCastException.
        BitmapDrawable contact = (BitmapDrawable) nameLoader.query(key);

        byte[] returnVal;
        if (contact != null){
            returnVal = ImageUtil.bitmapToByteArray(contact.getBitmap());
        } else{
            returnVal = null;
        }

        return returnVal;
    }
}
