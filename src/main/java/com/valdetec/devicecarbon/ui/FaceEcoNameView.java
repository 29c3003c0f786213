/*
 * TextView that shows a name looked up over HTTP for a mobile number. One static loader serves
 * every instance: a web-call loader wrapped in a CacheResourceLoader with two shared memory
 * caches, run asynchronously on a single-thread executor. setMobileNumber starts a lookup, and the
 * per-instance callback sets the text when a non-empty result arrives. Errors, null data or empty
 * text only make the view visible and leave its text as it was.
 */
package com.valdetec.devicecarbon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdetec.api.DefaultClient;
import com.valdetec.api.SyncConnection;
import com.valdetec.api.SyncHttpConnection;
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
import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.InternationalNumberUtil;
import com.valdetec.util.StringUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceEcoNameView extends TextView {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceEcoNameView.class);

    private static final MemoryCache<String, Boolean> SEARCH_CACHE = new MemoryCache<>();
    private static final MemoryCache<String, byte[]> QUERY_CACHE = new MemoryCache<>();
    /**
     * One worker thread serves all instances, so lookups run one after another in submission
     * order.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    private static final ResourceLoader<String, byte[]> resourceLoader = new DefaultResourceLoader<String, byte[]>() {

        @Override
        public byte[] query(final String mobileNumber) throws Exception {
            LOGGER.warn("Making webcall for FaceEcoNameView: " + mobileNumber);

            SyncConnection connection = new SyncHttpConnection(DefaultClient.host);

            //First look up the FaceEco information via the Valdetec domestic version of the phone number
            String[] names = FaceEcoDao.loadFaceEcosystemName(connection, InternationalNumberUtil.getValdetecDomesticFromNANPAInternationalNumber(mobileNumber));

            //Then try the given number
            //Do this if the domestic number returns null or empty names
            if (names == null || (StringUtil.isNullOrEmpty(names[0]) && StringUtil.isNullOrEmpty(names[1]))) {
                names = FaceEcoDao.loadFaceEcosystemName(connection, mobileNumber);
            }

            StringBuilder sb = new StringBuilder();
            for (String s : names) {
                sb.append(s).append(" ");
            }

            LOGGER.debug("FaceEco name: " + sb.toString());

            return sb.toString().getBytes();
        }
    };

    /**
     * Static, so every view shares these caches and the one executor.
     */
    private static final AsyncResourceLoaderAdapter<String, byte[]> faceEcosystemResourceLoader = new DefaultAsyncResourceLoader<>(new CacheResourceLoader<>(resourceLoader, SEARCH_CACHE, QUERY_CACHE), EXECUTOR_SERVICE, true, 100);

    private String mobileNumber;

    /**
     * Each view has its own callback, so a result goes back to the view that issued the query.
     */
    private final Callback<AsyncResourceLoaderAdapter<String, byte[]>, EventArgs<byte[]>> callback = new HandlerCallbackAdapter<>(new Callback<AsyncResourceLoaderAdapter<String, byte[]>, EventArgs<byte[]>>() {

        @Override
        public void onComplete(AsyncResourceLoaderAdapter<String, byte[]> stringAsyncResourceLoaderAdapter, EventArgs<byte[]> args) {

            // Errors, null data and empty text all take the same path: the view is made visible
            // and keeps its current text.
            if (args.hasErrors()) {
                FaceEcoNameView.this.setVisibility(VISIBLE);
                return;
            }

            byte[] data = args.result;
            if (data == null) {
                FaceEcoNameView.this.setVisibility(VISIBLE);
                return;
            }

            String result = new String(data);
            if (StringUtil.isNullOrEmpty(result)) {
                FaceEcoNameView.this.setVisibility(VISIBLE);
                return;
            }

            FaceEcoNameView.this.setText(result);
        }
    });

    public FaceEcoNameView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Reads the FaceView mobileNumber attribute; when it is absent the field stays null and
     * setMobileNumber("") puts the view into the empty state.
     */
    private void initialize(final Context context, final AttributeSet attrs) {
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

        if (this.mobileNumber == null) {
            setMobileNumber("");
        }
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Null or empty numbers clear the text at once; otherwise the lookup runs asynchronously and
     * the text stays unchanged until the callback. An exception from starting the query is printed
     * and otherwise ignored.
     */
    public void setMobileNumber(final String mobileNumber) {
        this.mobileNumber = mobileNumber;

        if (StringUtil.isNullOrEmpty(mobileNumber)) {
            // we don't have a number, so there is no name to display.
            setVisibility(VISIBLE);
            setText("");
        } else {
            try {
                faceEcosystemResourceLoader.query(mobileNumber, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
