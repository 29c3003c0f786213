/*
 * Serves the same default image for every key: the stored bitmap is rescaled to a width of 300,
 * keeping its aspect ratio, and encoded as PNG bytes. search is true when those bytes are
 * non-empty, and queryAll returns null instead of a list.
 */
package com.valdetec.resources;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.valdetec.resource.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DefaultImageLoader implements ResourceLoader<String, byte[]> {
    private final Bitmap defaultImage;

    public DefaultImageLoader(Bitmap defaultImage){
        this.defaultImage = defaultImage;
    }

    public boolean search(String key) throws Exception {
        byte[] bites = query(key);
        return bites != null && bites.length > 0;
    }

    public byte[] query(String key) throws Exception {
        return getDefaultFor(key);
    }

    @Override
    public List<byte[]> queryAll(List<String> key) throws Exception {
        // Returns null rather than a list, so callers must check before iterating.
        return null;
    }

    /**
     * One factor, newWidth divided by width, scales both axes. For a 600x400 bitmap and newWidth
     * 300 the factor is 0.5, giving 300x200. A null bitmap throws NullPointerException.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        if (bm == null) {
            throw new NullPointerException("Bitmap cannot be null");
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);
        return resizedBitmap;
    }

    /**
     * The key is ignored, and the image is rescaled and encoded again on every call. PNG is
     * lossless, so the quality argument 100 has no effect on it.
     */
    protected byte[] getDefaultFor(String key) {
        BitmapDrawable d = new BitmapDrawable(getResizedBitmap(defaultImage, 300));

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        d.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bytesOut);

        return bytesOut.toByteArray();
    }
}
