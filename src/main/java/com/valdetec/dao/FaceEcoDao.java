/*
 * Wraps the face and user-profile HTTP endpoints behind static methods that take a SyncConnection
 * holding the session. Requests either go through connection.execute with a parameter map built by
 * DaoUtil.appendParameter and parsed by DaoUtil.parseResponse, or build a full URL from
 * DaoUtil.host and stream bytes through HttpUtil. Helpers convert between Bitmap and JPEG bytes
 * for the image calls.
 */
package com.valdetec.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdetec.api.JsonParser;
import com.valdetec.api.ServerResponse;
import com.valdetec.api.SyncConnection;
import com.valdetec.cache.AutoPurgeCache;
import com.valdetec.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FaceEcosystem Data Access Object, provides access to face ecosystem features
 */
public final class FaceEcoDao {
    private static final Logger logger = LoggerFactory.getLogger(FaceEcoDao.class);

    public static final String TINY_URL_VIEW = "v1/tinyUrl/view";
    public static final String TINY_URL_SAVE = "v1/tinyUrl/save";
    public static final String TINY_URL_RES = "v1/tinyUrl/reserve";
    public static final String THUMBNAIL = "thumbnail=true";

    /**
     * USER_SAVE serves both the name and the email updates; FACE_SAVE is used with a raw upload
     * stream.
     */
    private static final String USER_SAVE = "v1/user/save";
    private static final String FACE_SAVE = "v1/face/save";

    public static final String KEY_SUCCESS = "success";
    public static final String KEY_USER = "user";

    public static final String EMPTY_STRING = "";
    public static final String APTGET_INSTALL = "aptget/install";
    public static final String VERSION_CHECK = "version/com.valdetec.zipgroups.sidekick";

    private FaceEcoDao() {

    }

    /**
     * Uploads the face image data, Base64 encoded, to the server.
     *
     * @param connection Session connection used to communicate with HTTP API
     * @param data raw image bytes
     * @throws IOException
     */
    @Deprecated
    public static void faceSave(SyncConnection connection, byte[] data) throws IOException {
        Map<String, Object> params = null;
        // Base64 turns the raw image bytes into text so they can travel as an ordinary string
        // parameter; params starts null and becomes the map that is returned.
        params = DaoUtil.appendParameter(params, "data", new String(Base64.encodeBase64(data)));
        connection.execute("face/save", params);
    }

    public static ServerResponse saveFaceEcosystemFace(SyncConnection connection, InputStream is) throws Exception {
        // The session key goes in the query string because the request carries the raw upload
        // stream rather than a parameter map; the log line leaves the key out.
        String url = DaoUtil.host + "/" + FACE_SAVE + "?session=" + connection.getSessionKey();
        logger.debug("==> Calling: " + DaoUtil.host + "/" + FACE_SAVE);

        // A null stream is swapped for an empty one so the upload still runs with a zero-length
        // body.
        if (is == null) {
            is = new ByteArrayInputStream(new byte[0]);
        }

        ServerResponse response = JsonParser.parseHttpResponse(HttpUtil.uploadStream(is, url));
        if (response == null) {
            throw new Exception("HTTP response is null");
        }

        // The registered cache under this key is purged only after a non-null response; a null
        // response throws first and leaves it intact.
        AutoPurgeCache.purgeRegistered("com.valdetec.android.cacheidlib.cache.contacts");

        return response;
    }

    @Deprecated
    public static Bitmap loadFaceEcosystemFace(String mobileNumber) throws Exception {
        String url = DaoUtil.host + "/v1/face/" + mobileNumber + "/image?" + THUMBNAIL;
        InputStream is = HttpUtil.downloadStream(url);
        if (is == null) {
            throw new Exception("Null input stream");
        }

        // Closing the buffered wrapper in finally also closes the downloaded stream, even when
        // decoding throws.
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            return BitmapFactory.decodeStream(bis);
        } finally {
            bis.close();
        }
    }

    /**
     * Compress Bitmap to a JPEG byte array
     */
    public static byte[] toBytes(Bitmap bmp) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the whole encoded image is held in memory by
        // the byte array stream.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();

    }

    /**
     * Decompress byte array to Bitmap
     */
    public static Bitmap toBitmap(byte[] byteArray) {

        Bitmap bmp = null;
        try {
            // A null array throws on its length and is caught, so the method returns null;
            // BitmapFactory also returns null for bytes it cannot decode.
            bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        } catch (Exception e) {
            logger.error("Failed to decode", e);
        }
        return bmp;

    }

    @Deprecated
    public static Bitmap loadFaceEcosystemFaceBytes(String mobileNumber) throws Exception {

        // Builds the same thumbnail URL as loadFaceEcosystemFace and decodes the stream the same
        // way.
        String url = DaoUtil.host + "/v1/face/" + mobileNumber + "/" + "image?" + THUMBNAIL;
        InputStream is = HttpUtil.downloadStream(url);
        if (is == null) {
            throw new Exception("Null input stream");
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            return BitmapFactory.decodeStream(bis);
        } finally {
            bis.close();
        }
    }

    /**
     * Gets the first and last name stored on the server for the mobile number.
     *
     * @param connection Session connection used to communicate with HTTP API
     * @param mobileNumber
     * @return String array of name, or null if neither name is known
     * @throws Exception
     */
    @Deprecated
    public static String[] loadFaceEcosystemName(SyncConnection connection, String mobileNumber) throws Exception {
        String name[] = null;
        Map<String, Object> params = new HashMap<String, Object>();
        // The mobile number is placed in the path, and the parameter map stays empty.
        ServerResponse response = JsonParser.parseHttpResponse(connection.execute("v1/face/" + mobileNumber + "/name",
                params));
        if (response != null) {
            String firstName = response.getString("firstName");
            String lastName = response.getString("lastName");
            // Returns null when the response has neither name, and also when the response itself
            // is null; a single known name yields an array with null in the other slot.
            if (firstName == null && lastName == null) {
                return null;
            }
            name = new String[]{firstName, lastName};
        }

        return name;
    }

    /**
     * Uploads the name to the server (v1/user/save)
     *
     * @return the parsed server response
     * @throws Exception
     */
    public static ServerResponse saveFaceEcosystemName(SyncConnection connection, String firstName, String lastName)
            throws Exception {
        Map<String, Object> params = null;
        // A null first or last name is skipped by appendParameter, so only the given fields are
        // sent; if both are null, params stays null.
        params = DaoUtil.appendParameter(params, "firstName", firstName);
        params = DaoUtil.appendParameter(params, "lastName", lastName);
        return DaoUtil.parseResponse(connection.execute(USER_SAVE, params));
    }

    /**
     * User profile
     *
     * @return the parsed server response
     * @throws Exception
     */
    public static ServerResponse saveFaceEcosystemEmail(SyncConnection connection, String email) throws Exception {
        Map<String, Object> params = null;
        // A null email leaves params null.
        params = DaoUtil.appendParameter(params, "email", email);
        return DaoUtil.parseResponse(connection.execute(USER_SAVE, params));
    }
}
