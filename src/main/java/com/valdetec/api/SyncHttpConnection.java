/*
 * Sends API calls over HTTP to a base URL, adding the method name as a path segment and the
 * current session key as a "session" query parameter. A call with a parameter map goes out as a
 * POST with a URL-encoded form body, and a call without one goes out as a GET. Both add no-cache
 * headers and run on one lazily built client with a 20 s connect timeout and a 30 s read timeout.
 * Both return the whole response body as text. The session key is set separately and is replaced
 * by "***" in logged URLs.
 */
package com.valdetec.api;

import android.util.Log;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.MapUtil;
import com.valdetec.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncHttpConnection implements SyncConnection {
    private static final Logger logger = LoggerFactory.getLogger(SyncHttpConnection.class);

	/**
	 * Milliseconds allowed to establish the connection.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	/**
	 * Socket read timeout in milliseconds: the longest wait for data once connected.
	 */
	private static final int CONNECTION_RESPONSE_TIMEOUT = 30000;

	private String url = null;
	/**
	 * Null means no session parameter is added to request URLs.
	 */
	private String sessionKey = null;

	/**
	 * Built on the first request and reused by every later one, so all requests share its timeout
	 * settings.
	 */
	private HttpClient httpClient = null;

	/**
	 * This param is the base url of the api, with host, port and path.
	 * 
	 * @param url
	 *            ip address and port number
	 */
	public SyncHttpConnection(String url) {
		this.url = url;
	}

	/**
	 * We want to re-use the httpClient across the campaign of this class. This
	 * should yield better network management.
	 * 
	 * @return http client
	 */
	private HttpClient getHttpClient() {
		if (httpClient == null) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_RESPONSE_TIMEOUT);
			
			httpClient = new DefaultHttpClient(httpParameters);
		}

		return httpClient;
	}

	/**
	 * Get an instance of HttpPost so long as the parameters are valid OK
	 * 
	 * @param method
	 * @return HttpPost instance
	 */
	private HttpPost getPost(String method) {
		// Null args means the URL carries only the method path and, if set, the session key; form
		// parameters go into the body in execute.
		String requestURL = constructRequestURL(method, null);
		HttpPost post = new HttpPost(requestURL);
		post.addHeader("Cache-Control", "no-cache");
		post.addHeader("Pragma", "no-cache");
		return post;
	}

	/**
	 * Flattens the map into form pairs: a Collection value gives one pair per element under the
	 * same key, so {"id": [1, 2], "name": "x"} gives id=1, id=2, name=x. Null values are skipped,
	 * and a null or empty map yields null rather than an empty list.
	 */
	private List<NameValuePair> getNameValuePairs(Map<String, Object> params) {
		List<NameValuePair> parameters = null;

		if (!MapUtil.isNullOrEmpty(params)) {
			parameters = new ArrayList<NameValuePair>(5);

			for (String key : params.keySet()) {
				Object result = params.get(key);

				if (result != null && result instanceof Collection) {
					@SuppressWarnings("unchecked")
					Collection<Object> objects = (Collection<Object>)result;

					for (Object obj : objects) {
						parameters.add(new BasicNameValuePair(key, obj.toString()));
					}
				} else if (result != null) {
					parameters.add(new BasicNameValuePair(key, result.toString()));
				}
			}
		}

		return parameters;
	}

    @Override
	public String execute(String method, Map<String, Object> params) throws IOException {
		String stringResponse = null;
		if (!StringUtil.isNullOrEmpty(url)) {
			HttpPost http = getPost(method);
			List<NameValuePair> nameValuePairs = getNameValuePairs(params);

            // A body is attached only when at least one pair exists; otherwise the POST is sent
            // with no entity.
            if (!CollectionUtil.isNullOrEmpty(nameValuePairs)) {
                try {
                    http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException ex) {
                    logger.error("==X Failed to encode parameter:" + withoutSessionKey(http.getURI().toString()), ex);
                }
            }

            logger.debug("==> Calling URL: " + withoutSessionKey(http.getURI().toString()) + (nameValuePairs != null ? nameValuePairs.toString() : ""));
			// Blocks until a response arrives or a timeout throws; the IOException reaches the
			// caller.
			HttpResponse response = getHttpClient().execute(http);
			// The status code is not inspected, so any response body, whatever the status, becomes
			// the result.
			stringResponse = parseResponseToString(response);
			logger.debug("==> HTTP Response: " + stringResponse);
		}

		return stringResponse;
	}

    /**
     * Uses the Commons Lang default style: it starts with this object's class name and identity
     * hash, then each pair as a name=value field.
     */
    private String debugString(String requestURL, List<NameValuePair> params) {
        StringBuffer sb = new StringBuffer("");

        //appendStart is final and prepares the class and put a {
        ToStringStyle.DEFAULT_STYLE.appendStart(sb, this);

        //now use append() to generate the new fields
        if (!CollectionUtil.isNullOrEmpty(params)) {
            for (NameValuePair key : params) {
                ToStringStyle.DEFAULT_STYLE.append(sb, key.getName(), key.getValue(), null);
            }
        }


        return sb.toString();
    }

    @Override
    public String execute(String method) throws IOException {
		String stringResponse = null;

		if (url != null && url.length() >= 1) {
			String requestURL = constructRequestURL(method, null);

			HttpGet http = new HttpGet(requestURL);
			http.addHeader("Cache-Control", "no-cache");
			http.addHeader("Pragma", "no-cache");
            // Logs the current call stack at debug level, showing which code issued the GET.
            logger.debug(Log.getStackTraceString(new Throwable()));

            logger.debug("==> Calling URL: " + withoutSessionKey(http.getURI().toString()));
			HttpResponse response = getHttpClient().execute(http);
			stringResponse = parseResponseToString(response);
			logger.debug("==> HTTP Response: " + stringResponse);
		}

		return stringResponse;
	}

	/**
	 * Mask the session key so it does not end up in the logs
	 */
	private String withoutSessionKey(String text) {
		// An empty target in String.replace matches at every position, so an empty key returns the
		// text unchanged.
		if (sessionKey == null || sessionKey.length() < 1) {
			return text;
		}
		return text.replace(sessionKey, "***");
	}

	/**
	 * Take the entity response and hand it back as a string
	 * 
	 * @param response
	 * @return string response
	 */
	private String parseResponseToString(HttpResponse response) {
		// Returns null if the stream is null or reading fails. Otherwise every line gets a
		// trailing "\n", so "a\r\nb" becomes "a\nb\n". Bytes are decoded with the platform default
		// charset.
		String stringResponse = null;
		StringBuilder builder = new StringBuilder();

		InputStream inputStream = null;
		try {
			// A response without an entity throws here; the catch below logs it and null is
			// returned.
			inputStream = response.getEntity().getContent();
			if (inputStream == null) {
				return stringResponse;
			}

			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			stringResponse = builder.toString();
		} catch (Exception ex) {
			logger.error("Failed to convert http response to text", ex);
		} finally {
			// Runs on the early return too, so the stream is closed on every path once it was
			// opened.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					logger.error("Failed to close http response input stream", ex);
				}
			}
		}
		return stringResponse;
	}

	private String constructRequestURL(String method, Map<String, Object> args) {
		String requestURL = url;

		if (method != null && method.length() > 0) {
			requestURL += "/" + method;
		}

		// The session key goes into the query string
		if (args != null && !args.isEmpty()) {
			// Encoded args come first and the session goes last, e.g. {a: "1 2"} gives
			// "?a=1+2&session=abc".
			requestURL += "?" + encodeParameters(args) + (sessionKey != null ? "&session=" + sessionKey : "");
		} else {
			requestURL += (sessionKey != null ? "?session=" + sessionKey : "");
		}

		return requestURL;
	}

	/**
	 * Form-encodes the whole string, so spaces become "+" and "/" becomes "%2F". If encoding
	 * fails, the input is returned as is.
	 */
	private String encodeUrl(String unencodedUrl) {
		try {
			unencodedUrl = URLEncoder.encode(unencodedUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return unencodedUrl;
	}

	@Override
	public void setSessionKey(String sessionKey) {
		// Takes effect on the next URL built; null drops the session parameter.
		this.sessionKey = sessionKey;
	}

	@Override
	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Each value must be a String or null, since it is cast before encoding. The result is null
	 * when the map is empty or every entry is skipped.
	 */
	private static String encodeParameters(Map<String, Object> params) {
		String encoded = null;
		for (String key : params.keySet()) {
			encoded = appendParameter(encoded, key, (String) params.get(key));
		}
		return encoded;
	}

	/**
	 * Append a parameter to an encoded URL string
	 * 
	 * @param encodedString
	 * @param key
	 * @param value
	 * @return
	 */
	private static String appendParameter(String encodedString, String key, String value) {
		// Entries with a null value or a null or empty key leave the string unchanged. Only the
		// value is encoded; the key is appended as given.
		if ((value == null) || (key == null) || (key.length() < 1)) {
			return encodedString;
		}
		if ((encodedString == null) || (encodedString.length() < 1)) {
			try {
				// The first pair gets no leading "&". UTF-8 is a charset every Java runtime must
				// support, so this catch does not fire in practice.
				encodedString = key + "=" + URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		} else {
			try {
				encodedString = encodedString + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException ignored) {
			}
		}
		return encodedString;
	}
}
