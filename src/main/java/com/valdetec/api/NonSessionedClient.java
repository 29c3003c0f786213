/*
 * A lazily created singleton that calls the API host without a session: it builds face image URLs,
 * downloads and decodes face bitmaps, looks up a name for a mobile number, and reads app version
 * numbers. The request methods are synchronized on the instance, so calls through the one
 * SyncHttpConnection run one at a time. JSON replies go through JsonParser.parseHttpResponse.
 */
package com.valdetec.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NonSessionedClient {

    private final SyncConnection connection;
    private static NonSessionedClient instance;

    private NonSessionedClient() {
        connection = new SyncHttpConnection(DefaultClient.host);
    }

    /**
     * Static synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static NonSessionedClient getInstance() {

        if (instance == null) {
            instance = new NonSessionedClient();
        }

        return instance;
    }

    public String getFaceUrl(String mobileNumber) {
        return getFaceUrl(mobileNumber, true);
    }

    public String getFaceUrl(String mobileNumber, boolean thumbnail) {
        // Example: "555" gives host + "/v1/face/555/image?thumbnail=true"; the number is inserted
        // without encoding.
        return DefaultClient.host + "/v1/face/" + mobileNumber + "/image?thumbnail=" + String.valueOf(thumbnail);
    }


    public synchronized Bitmap loadFaceEcosystemFace(String mobileNumber) throws Exception {

        String url = getFaceUrl(mobileNumber);

        InputStream inputStream = HttpUtil.downloadStream(url);
        // A failed download yields a null bitmap, and so does a stream BitmapFactory cannot
        // decode.
        if (inputStream == null) {
            return null;
        }

        BufferedInputStream bitmapStream = new BufferedInputStream(inputStream);
        try {
            return BitmapFactory.decodeStream(bitmapStream);
        } finally {
            // Closes the buffered stream, and with it the wrapped download stream, even when
            // decoding throws.
            bitmapStream.close();
        }
    }

    public synchronized String[] loadFaceEcosystemName(String mobileNumber) throws Exception {

        String[] ret = null;
        Map<String, Object> params = new HashMap<String, Object>();
        String url = "v1/face/" + mobileNumber + "/name";

        // Sends an empty parameter map on a relative path; unlike getFaceUrl, the host is not
        // prepended here.
        String response = connection.execute(url, params);

        ServerResponse serverResponse = JsonParser.parseHttpResponse(response);
        if (serverResponse != null) {
            String firstName = serverResponse.getString("firstName");
            String lastName = serverResponse.getString("lastName");
            // A pair is returned when at least one name is non-empty, so either element may still
            // be null or empty.
            if (!StringUtil.isNullOrEmpty(firstName) ||
                    !StringUtil.isNullOrEmpty(lastName)) {
                ret = new String[]{firstName, lastName};
            }
        }

        return ret;
    }

    public synchronized int[] getAndroidZipgroupsMinimumSupportedVersionNumber() throws Exception {
        // A null or non-object reply throws here rather than returning null, and getInt throws if
        // either key is missing; the result is [minimumSupportedVersion, marketplaceVersion].
        String response = connection.execute(DefaultClient.VERSION_CHECK);
        ServerResponse serverResponse = JsonParser.parseHttpResponse(response);
        return new int[]{
                serverResponse.responseAsObject().getInt("minimumSupportedVersion"),
                serverResponse.responseAsObject().getInt("marketplaceVersion")
        };
    }
}
