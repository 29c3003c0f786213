/*
 * ImageView that shows a face image fetched for a mobile number. The web call's image is turned
 * into bytes so it can pass through a memory cache and a disk cache, and the callback turns those
 * bytes back into a Bitmap. setMobileNumber starts the lookup, and the current image stays in
 * place until its callback runs. Errors or empty data leave the image untouched.
 */
package com.valdetec.devicecarbon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdetec.cache.DiskCache;
import com.valdetec.cache.MemoryCache;
import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;
import com.valdetec.concurrency.HandlerCallbackAdapter;
import com.valdetec.dao.FaceEcoDao;
import com.valdetec.devicecarbon.R;
import com.valdetec.resource.AsyncResourceLoaderAdapter;
import com.valdetec.resource.CacheResourceLoader;
import com.valdetec.resource.DefaultAsyncResourceLoader;
import com.valdetec.resource.DefaultResourceLoader;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceEcoView extends ImageView {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceEcoView.class);

    /**
     * Shared by all views, so image fetches from every instance run one at a time in submission
     * order.
     */
    private static final ExecutorService FACE_ECO_EXECUTOR = Executors.newSingleThreadExecutor();

    private String mobileNumber;

    /**
     * Per-instance field that stays null until initialize builds the loader.
     */
    private AsyncResourceLoaderAdapter<String, byte[]> faceEcosystemResourceLoader;

    private final Callback<AsyncResourceLoaderAdapter<String, byte[]>, EventArgs<byte[]>> callback = new HandlerCallbackAdapter<>(new Callback<AsyncResourceLoaderAdapter<String, byte[]>, EventArgs<byte[]>>() {

        @Override
        public void onComplete(AsyncResourceLoaderAdapter<String, byte[]> stringAsyncResourceLoaderAdapter, EventArgs<byte[]> args) {

            // An error or empty data leaves the view exactly as it is, without touching its
            // visibility.
            if (args.hasErrors()) {
                return;
            }

            byte[] data = args.result;
            if (CollectionUtil.isNullOrEmpty(data)) {
                // leave the view as it currently is
                return;
            }

            Bitmap faceEco;
            // A null bitmap or any Throwable during decoding makes the view visible without
            // replacing its image; a Throwable is also logged.
            try {
                faceEco = FaceEcoDao.toBitmap(data);
                if (faceEco == null || args.hasErrors()) {
                    FaceEcoView.this.setVisibility(VISIBLE);
                } else {
                    FaceEcoView.this.setVisibility(1);
                    FaceEcoView.this.setImageBitmap(faceEco);
                }
            } catch (Throwable e) {
                LOGGER.error("Failed toBitmap", e);
                FaceEcoView.this.setVisibility(VISIBLE);
            }
        }
    });

    public FaceEcoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * The loader must exist before the attribute loop, because setMobileNumber, which that loop
     * calls, queries it.
     */
    private void initialize(final Context context, final AttributeSet attrs) {

        if (faceEcosystemResourceLoader == null) {
            // The field is per instance, so every view creates its own loader; all views share one
            // single-thread executor. The disk cache lives in the app cache directory and takes 5,000 ms × 60 ×
            // 60 = 18,000,000 ms (five hours) as its duration argument.
            faceEcosystemResourceLoader = new DefaultAsyncResourceLoader<>(new CacheResourceLoader<>(new DefaultResourceLoader<String, byte[]>() {

                @Override
                public byte[] query(final String mobileNumber) throws Exception {
                    LOGGER.debug("Making webcall for faceEco image: " + mobileNumber);

                    // Returned as bytes so the result fits both caches; the callback decodes it
                    // again.
                    return FaceEcoDao.toBytes(FaceEcoDao.loadFaceEcosystemFace(mobileNumber));
                }
            }, new MemoryCache(), new DiskCache(context.getCacheDir(),Integer.MAX_VALUE, TimeUnit.SECONDS.toMillis(5) * 60 * 60)), FACE_ECO_EXECUTOR, true, 100);
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FaceView);
        int attributes = typedArray.getIndexCount();

        for (int i = 0; i < attributes; i++) {
            int attr = typedArray.getIndex(i);

            switch(attr) {
                case R.styleable.FaceView_mobileNumber:
                    setMobileNumber(typedArray.getString(attr));
                    break;
            }
        }

        typedArray.recycle();

        // With no mobileNumber attribute, the empty-number path clears the image and shows the
        // view.
        if (this.mobileNumber == null) {
            setMobileNumber("");
        }
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Null or empty numbers clear the image at once; otherwise the query runs on the shared
     * executor and the image changes only in the callback. An exception from starting the query is
     * printed and ignored.
     */
    public void setMobileNumber(final String mobileNumber) {
        this.mobileNumber = mobileNumber;

        if (StringUtil.isNullOrEmpty(mobileNumber)) {
            // we don't have a number, so there is no face to display.
            setVisibility(VISIBLE);
            setImageBitmap(null);
        } else {
            try {
                faceEcosystemResourceLoader.query(mobileNumber, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
