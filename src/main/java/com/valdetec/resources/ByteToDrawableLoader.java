/*
 * Adapts a loader of raw bytes into a loader of drawables. The bytes for a key are decoded into a
 * Bitmap, rescaled through ImageUtil.getResizedBitmap with 100, and wrapped in a BitmapDrawable.
 * search is true only when query gives a drawable, and queryAll queries each key in order.
 */
package com.valdetec.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class ByteToDrawableLoader implements ResourceLoader<String, Drawable> {
    private final ResourceLoader<String, byte[]> tinyUrlLoader2;

    public ByteToDrawableLoader(ResourceLoader<String, byte[]> tinyUrlLoader2) {
        this.tinyUrlLoader2 = tinyUrlLoader2;
    }

    @Override
    public boolean search(String key) throws Exception {
        return query(key) != null;
    }

    @Override
    public BitmapDrawable query(String key) throws Exception {
        byte[] bites;

        // Queries are serialized on the wrapped loader's monitor, so they also exclude any other
        // code that locks that same loader.
        synchronized (tinyUrlLoader2) {
            bites = tinyUrlLoader2.query(key);
        }

        BitmapDrawable returnVal;
        // A null or zero-length byte array gives null instead of an attempted decode.
        if (bites != null && bites.length > 0) {
            Bitmap bitMap = BitmapFactory.decodeByteArray(bites, 0, bites.length);
            returnVal = new BitmapDrawable(ImageUtil.getResizedBitmap(bitMap, 100));
        } else {
            returnVal = null;
        }
        return returnVal;
    }

    @Override
    public List<Drawable> queryAll(List<String> key) throws Exception {
        List<Drawable> returnVals = new ArrayList<Drawable>();
        // Results keep the order of the keys, with null entries kept for keys that had no bytes.
        for (String id : key){
            returnVals.add(query(id));
        }
        return returnVals;
    }
}
