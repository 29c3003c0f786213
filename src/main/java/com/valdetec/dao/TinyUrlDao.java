/*
 * Static helpers for a server's tiny-URL endpoints, covering reserving a key and URL pair,
 * uploading a stream under a key, shortening a long URL, and downloading a file or its thumbnail.
 * JSON requests go through a SyncConnection, while uploads and downloads go through HttpUtil, with
 * the session key and key placed in the query string. Each method that returns a URL reads it from
 * the "url" field of the parsed response.
 */
package com.valdetec.dao;

import com.valdetec.api.JsonParser;
import com.valdetec.api.ServerResponse;
import com.valdetec.api.SyncConnection;
import com.valdetec.dto.CloudResource;
import com.valdetec.dto.TinyUrl;
import com.valdetec.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class TinyUrlDao {

    public static final String APTGET_INSTALL = "aptget/install";
    public static final String VERSION_CHECK = "version/com.valdetec.zipgroups.sidekick";

    public static final String THUMBNAIL = "thumbnail=true";

    public static final String TINY_URL_VIEW = "v1/tinyUrl/view";
    public static final String TINY_URL_RES = "v1/tinyUrl/reserve";
    public static final String TINY_URL_SAVE = "v1/tinyUrl/save";

    public static final String KEY_SUCCESS = "success";
    public static final String KEY_USER = "user";
    public static final String EMPTY_STRING = "";

    private TinyUrlDao() {
    }

    /**
     * Returns null when the connection is not logged in or the reply is not JSON with "key" and
     * "url" fields; in that second case the stack trace is printed. IOException from execute
     * passes to the caller.
     */
    public static TinyUrl tinyUrlReserve(SyncConnection connection) throws IOException {
        if (!DaoUtil.isLoggedIn(connection)) {
            return null;
        }
        JSONObject responseJson;
        Map<String, Object> params = null;
        params = DaoUtil.appendParameter(params, "empty", "empty");
        try {
            responseJson = new JSONObject(connection.execute(TINY_URL_RES, params));
            TinyUrl tinyUrl = new TinyUrl();
            tinyUrl.setKey(responseJson.getString("key")).setTinyUrl(responseJson.getString("url"));
            return tinyUrl;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * key and mimeType are appended to the query string without encoding. This overload also
     * passes the data length and true to uploadStream, and a null parsed response raises an
     * Exception.
     */
    public static String tinyUrlSave(SyncConnection connection, InputStream is, String mimeType, String key, int dataLength) throws Exception {
        ServerResponse response = null;
        String url = DaoUtil.host + "/" + TINY_URL_SAVE + "?session=" + connection.getSessionKey() + "&key=" + key
                + "&mimeType=" + mimeType;
        String httpResult = HttpUtil.uploadStream(is, url, true, dataLength);

        response = JsonParser.parseHttpResponse(httpResult);

        if (response == null) {
            throw new Exception("HTTP response is null");
        }

        return response.getString("url");
    }

    public static String tinyUrlSave(SyncConnection connection, InputStream is, String mimeType, String key) throws Exception {
        ServerResponse response = null;
        String url = DaoUtil.host + "/" + TINY_URL_SAVE + "?session=" + connection.getSessionKey() + "&key=" + key
                + "&mimeType=" + mimeType;
        String httpResult = HttpUtil.uploadStream(is, url);

        response = JsonParser.parseHttpResponse(httpResult);

        if (response == null) {
            throw new Exception("HTTP response is null");
        }

        return response.getString("url");
    }

    public static CloudResource tinyUrlGetFile(String tinyUrl) throws Exception {
        return HttpUtil.downloadCloudResourceStream(tinyUrl);
    }

    public static CloudResource tinyUrlGetThumbnail(String tinyUrl) throws Exception {
        // Chooses the separator by whether a query string already exists: "x/abc" becomes
        // "x/abc?thumbnail=true", and "x/abc?a=1" becomes "x/abc?a=1&thumbnail=true".
        return HttpUtil.downloadCloudResourceStream(tinyUrl + (tinyUrl.contains("?") ? "&" : "?") + THUMBNAIL);
    }

    public static String tinyUrlGetRedirect(SyncConnection connection, String longUrl) throws Exception {
        ServerResponse response = null;
        Map<String, Object> params = null;
        params = DaoUtil.appendParameter(params, "mimeType", "url");
        // The long URL is converted to bytes with the platform default charset, then
        // Base64-encoded and sent as the data field, with mimeType "url", to the same save
        // endpoint the uploads use. A JSONException is printed and then rethrown.
        params = DaoUtil.appendParameter(params, "data", new String(Base64.encodeBase64(longUrl.getBytes())));

        try {
            response = JsonParser.parseHttpResponse(connection.execute(TINY_URL_SAVE, params));

            if (response == null) {
                throw new Exception("HTTP response is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return response.getString("url");
    }
}
