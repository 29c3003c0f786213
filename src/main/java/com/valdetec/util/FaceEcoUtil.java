package com.valdetec.util;

import com.valdetec.api.DefaultClient;
import com.valdetec.api.SyncHttpConnection;
import com.valdetec.dao.FaceEcoDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Face ecosystem look-ups for a mobile number, made with the user's session.
 */
public class FaceEcoUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceEcoUtil.class);

    private FaceEcoUtil() {
    }

    /**
     * Downloads the face image of the number. Returns null when the server sends nothing.
     */
    public static byte[] getFaceImage(String sessionKey, String mobileNumber, boolean thumbnail) throws Exception {
        String url = DefaultClient.host + "/v1/face/" + mobileNumber + "/image?"
                + (thumbnail ? FaceEcoDao.THUMBNAIL + "&" : "") + "session=" + sessionKey;
        InputStream is = HttpUtil.downloadStream(url);
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamUtil.copy(is, bos);
        return bos.toByteArray();
    }

    /**
     * Null when the name is unknown or the look-up fails.
     */
    public static String getFaceFirstName(String sessionKey, String mobileNumber) {
        String[] names = getFaceName(sessionKey, mobileNumber);
        return names == null ? null : names[0];
    }

    public static String getFaceLastName(String sessionKey, String mobileNumber) {
        String[] names = getFaceName(sessionKey, mobileNumber);
        return names == null ? null : names[1];
    }

    private static String[] getFaceName(String sessionKey, String mobileNumber) {
        try {
            SyncHttpConnection connection = new SyncHttpConnection(DefaultClient.host);
            connection.setSessionKey(sessionKey);
            return FaceEcoDao.loadFaceEcosystemName(connection, mobileNumber);
        } catch (Exception e) {
            LOGGER.warn("Face eco name look-up failed for " + mobileNumber, e);
            return null;
        }
    }
}
