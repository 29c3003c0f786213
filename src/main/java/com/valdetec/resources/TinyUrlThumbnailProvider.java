/*
 * Downloads an image over HTTP, decodes it with a sample size derived from its advertised content
 * length, resizes it to a target width and returns it as PNG bytes. search and queryAll both go
 * through query, so each call opens a new connection and downloads the image again. Errors from
 * building the URL, opening the connection or connecting propagate to the caller. Errors after
 * that point are logged and turn into a null result.
 */
package com.valdetec.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valdetec.io.PatchInputStream;
import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TinyUrlThumbnailProvider implements ResourceLoader<String, byte[]> {
    private static final Logger logger = LoggerFactory.getLogger(TinyUrlThumbnailProvider.class);

    private final int width;
    private final int sample;

    public TinyUrlThumbnailProvider() {
        // Defaults are a 300 pixel target width and one sample step per 100000 bytes of content.
        this.width = 300;
        this.sample = 100000;
    }

    public TinyUrlThumbnailProvider(int width, int sampleSize) {
        this.width = width;
        this.sample = sampleSize;
    }

    @Override
    public boolean search(String key) throws Exception {
        // Existence is tested by doing a full download, decode and resize.
        return query(key) != null;
    }

    @Override
    public byte[] query(String url) throws Exception {
        URL address = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.connect();

        // getContentLength gives -1 when the size is not advertised, which leads to a sample size
        // of 0 below.
        int length = connection.getContentLength();

        logger.info("length is " + length);

        InputStream is = null;
        try {
            is = connection.getInputStream();

            if (is == null) {
                logger.error("ERROR GETTING PICTURE 1 " );
                return null;
            }

            // Integer division: 450000 / 100000 gives 4, so a quarter of the width and height is
            // decoded. Anything under 100000, or -1, gives 0, which BitmapFactory treats as no
            // downsampling. A sampleSize of 0 throws here, inside the try, so the result becomes
            // null.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // downsample larger images in proportion to their content length
            options.inSampleSize = length / sample;

            // decodeStream returns null for data it cannot decode, which falls through to the
            // final null return.
            Bitmap bitMap = BitmapFactory.decodeStream(new PatchInputStream(is), null, options);

            if (bitMap != null) {
                BitmapDrawable resizedThumbnail = new BitmapDrawable(ImageUtil.getResizedBitmap(bitMap, width));
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

                Bitmap resizedBitmap = resizedThumbnail.getBitmap();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytesOut);

                return bytesOut.toByteArray();
            }
        } catch (Exception ex) {
            logger.error("ERROR GETTING PICTURE 2 ", ex);
        } catch (Throwable e) {
            // Catching Throwable also logs Errors such as running out of memory while decoding,
            // and returns null instead of propagating them.
            logger.error("ERROR GETTING PICTURE 3 ", e);
        } finally {
            // Runs on every path, including the early return, so the stream is closed and the
            // connection is released.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception closeEx) {
                    logger.error("ERROR CLOSING PICTURE STREAM ", closeEx);
                }
            }
            connection.disconnect();
        }

        return null;
    }

    @Override
    public List<byte[]> queryAll(List<String> urls) throws Exception {
        // Keeps one entry per URL in input order, with null where decoding failed. An exception
        // from any URL aborts the whole list.
        List<byte[]> returnVals = new ArrayList<byte[]>();

        for(String url : urls){
            returnVals.add(query(url));
        }

        return returnVals;
    }
}
