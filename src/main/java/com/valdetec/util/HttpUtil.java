/*
 * Provides HTTP client helpers: form-encoded and multipart POSTs and GETs run through one pooled
 * Apache HttpClient that the static initializer builds. Each of these reads a 200 response body
 * into a String and turns any other status or I/O failure into a RuntimeException. Separate
 * HttpURLConnection paths download a resource, optionally as a conditional ETag request, and
 * upload a stream as a single multipart part named "data". A retrying upload wrapper buffers the
 * stream in memory so every attempt replays the same bytes, then extracts a URL from the server's
 * JSON reply. The download and upload methods are synchronized on the class, so only one of them
 * runs at a time across threads.
 */
package com.valdetec.util;

import com.ning.http.util.Base64;
import com.valdetec.UnchangedInformationException;
import com.valdetec.dto.CloudResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);

	/**
	 * Assigned once in the static block and shared by every post and get method; the thread-safe
	 * connection manager lets concurrent callers draw from one pool.
	 */
	private static HttpClient httpClient;
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_RESPONSE = "response";
	private static final String KEY_URL = "url";
	private static final String KEY_DATA = "data";
	/**
	 * These three pieces frame the multipart body written by hand in uploadStream, and the
	 * fixed-length calculation rebuilds the same text, so any change here must stay consistent
	 * between the two.
	 */
	private static final String twoHyphens = "--";
	private static final String boundary = "*****";
	private static final String lineEnd = "\r\n";

	/**
	 * Caps every route at 5 connections whatever the host; with a total of 20, the pool fills only
	 * when at least four distinct routes are busy.
	 */
	private static final ConnPerRoute DEFAULT_CONN_PER_ROUTE = new ConnPerRoute() {
		@Override
		public int getMaxForRoute(HttpRoute httpRoute) {
			return 5; // Maximum connections per route.
		}
	};

	static {
		// Allows 30 s to connect, 30 s of socket inactivity and 30 s waiting for a free pooled
		// connection; stale checking makes the pool test an idle connection before reusing it.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		ConnManagerParams.setTimeout(httpParameters, 30000L); // If it takes more than 30 seconds to have a connection, we're in trouble.
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 2048);

		ConnManagerParams.setMaxTotalConnections(httpParameters, 20);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, DEFAULT_CONN_PER_ROUTE);

		SchemeRegistry registry = new SchemeRegistry();
		// Only http and https are registered, so a URL with any other scheme fails when executed.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, registry), httpParameters);
	}

	// post method that eventually encodes to an
	// x-www-form-urlencoded http request
	public static String post(String url, Map<String, Object> params) {
		// Each value becomes text through String.valueOf, so a null value is sent as the literal
		// "null" and other objects as their toString; an empty map gives an empty list, which the
		// list overload answers with null and no request.
		List<NameValuePair> p = new ArrayList<NameValuePair>(params.size());
		for (String key : params.keySet())
			p.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));

		return post(url, p);

	}

	/**
	 * Every value is cast to String, so a non-String value throws ClassCastException; only the
	 * "payload" entry is Base64-encoded, from its bytes in the platform default charset.
	 */
	public static String postMultipartEncodedPayload(String url, Map<String, Object> params)
			throws UnsupportedEncodingException {

		HttpPost post = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity();

		for (String key : params.keySet()) {
			if (StringUtil.equals(key, "payload")) {
				reqEntity.addPart(key, new StringBody(Base64.encode(((String) params.get(key)).getBytes())));
			} else {
				reqEntity.addPart(key, new StringBody((String) params.get(key)));
			}
		}
		post.setEntity(reqEntity);

		// Goes through doPost, so the Connection: close header and the exception wrapping apply
		// here too.
		return doPost(post);
	}

	/**
	 * Returns null without contacting the server when params is null or empty, or when the form
	 * entity cannot be built (logged); otherwise returns the 200 body, and any other status throws
	 * RuntimeException.
	 */
	public static String post(String url, List<NameValuePair> params) {
		String s = null;
		if (!CollectionUtil.isNullOrEmpty(params)) {
			HttpPost post = new HttpPost(url);
			try {
				post.setEntity(new UrlEncodedFormEntity(params));
			} catch (UnsupportedEncodingException ex) {
				LOGGER.error("Exception making post: " + ex);
				return s;
			}

			s = doPost(post);
		}

		return s;
	}

	private static String doPost(HttpPost post) {
		// Asks the server to close the connection after this response instead of keeping it alive
		// for reuse.
		post.addHeader("Connection", "close");

		try {
			// Checked transport failures are logged and rethrown unchecked, so callers only ever
			// see RuntimeException.
			return getResponseBody(httpClient.execute(post));
		} catch (ClientProtocolException ex) {
			LOGGER.error("==X Failed to post to the cloud", ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			LOGGER.error("==X Failed to post to the cloud", ex);
			throw new RuntimeException(ex);
		}
	}

	public static String get(String url, List<NameValuePair> params) {
		String s = null;
		// A null or empty list skips the request and returns null; otherwise the list's entries
		// are sent as the query string.
		if (!CollectionUtil.isNullOrEmpty(params)) {
			HttpGet post = new HttpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8"));

			try {
				s = getResponseBody(httpClient.execute(post));
			} catch (ClientProtocolException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		return s;
	}

	/**
	 * Unlike the list overload, always sends the request, using the URL exactly as given.
	 */
	public static String get(String url) {
		try {
			return getResponseBody(httpClient.execute(new HttpGet(url)));
		} catch (ClientProtocolException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A non-200 status drains the body so the connection returns to the pool, then throws a
	 * RuntimeException whose message is only the code, such as "404". On 200 a ParseException or
	 * IOException leaves the result null, while a null entity makes the entity overload throw
	 * IllegalArgumentException, which is not caught.
	 */
	public static String getResponseBody(HttpResponse response) {
		String response_text = null;
		HttpEntity entity = null;
		if (response.getStatusLine().getStatusCode() != 200) {
			entity = response.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					LOGGER.error("Error " + e);
				}
			}
			throw new RuntimeException(String.valueOf(response.getStatusLine().getStatusCode()));
		}
		try {
			entity = response.getEntity();
			response_text = getResponseBody(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e1) {
					LOGGER.error("Error " + e);
					response_text = null;
				}
			}
		}
		return response_text;
	}

	/**
	 * Reads the whole body into memory: a null content stream yields "", a declared length above
	 * Integer.MAX_VALUE is rejected, an unknown length (-1) passes, and the charset comes from
	 * Content-Type, falling back to ISO-8859-1. The reader is closed in finally, which also closes
	 * the content stream.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Looks only at the charset parameter of the first Content-Type element: "text/html;
	 * charset=UTF-8" gives "UTF-8", while "application/json" gives null.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * Collapses every outcome into a stream or null: an empty URL, a failed connection and an
	 * unchanged resource all return null. No ETag is sent from here, so the 304 branch is never
	 * taken.
	 */
	public synchronized static InputStream downloadStream(String url) throws Exception {
		InputStream stream;

		try {
			ChecksummedValue<InputStream> result = downloadStreamWithChecksum(url, null);
			stream = result == null ? null : result.getValue();
		} catch (UnchangedInformationException e) {
			stream = null;
		}

		return stream;
	}

	/**
	 * Returns null for a null or empty URL. With an ETag it sends If-None-Match, and a 304 throws
	 * UnchangedInformationException so the caller can keep its copy. Otherwise it returns the body
	 * stream, which the caller must close, and the ETag header, null if absent. Other failures are
	 * logged and yield a ChecksummedValue holding a null stream.
	 */
	public synchronized static ChecksummedValue<InputStream> downloadStreamWithChecksum(String url, String eTagChecksum) throws Exception, UnchangedInformationException {
		ChecksummedValue<InputStream> result;

		if (StringUtil.isNullOrEmpty(url)) {
			LOGGER.error("==X Unable to download resource: null or empty url");
			result = null;
		} else {
			InputStream inputStream = null;
			String checksum = null;

			try {
				URL fileUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);

				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);

				if (eTagChecksum != null) {
					connection.addRequestProperty("If-None-Match", eTagChecksum);
				}

				connection.connect();

				// The 304 test runs only when an ETag was sent, since only then can the server
				// answer "not modified".
				if (eTagChecksum != null && connection.getResponseCode() == 304) {
					throw new UnchangedInformationException();
				}

				inputStream = connection.getInputStream();
				checksum = connection.getHeaderField("ETag");
			} catch (MalformedURLException ex) {
				LOGGER.error("==X Unable to download resource: ", ex);
				inputStream = null;
			} catch (UnchangedInformationException ex) {
				// This catch must stay ahead of catch (Exception); otherwise the unchanged signal
				// would be logged as a failure and turned into a null stream.
				throw ex;
			} catch (Exception ex) {
				LOGGER.error("==X Unable to download resource: ", ex);
				inputStream = null;
			}

			result = new ChecksummedValue<InputStream>(inputStream, checksum);
		}

		return result;
	}

	/**
	 * Returns null only for an empty URL. After any connection failure it logs and still returns a
	 * CloudResource whose setters were never called, so callers must check its stream rather than
	 * the result for null.
	 */
	public synchronized static CloudResource downloadCloudResourceStream(String url) {
		CloudResource r;

		if (StringUtil.isNullOrEmpty(url)) {
			LOGGER.error("==X Unable to download resource: null or empty url");
			r = null;
		} else {
			InputStream inputStream = null;
			r = new CloudResource();

			try {
				URL fileUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);
				connection.connect();

				inputStream = connection.getInputStream();
				String contentType = connection.getHeaderField("Content-Type");
				r.setContentType(contentType).setInputStream(inputStream);
				// Clearing the local hands ownership to the returned CloudResource so finally does
				// not close it; finally closes only a stream obtained before the setters threw.
				inputStream = null;
			} catch (MalformedURLException ex) {
				LOGGER.error("==X Unable to download resource: ", ex);
			} catch (Exception ex) {
				LOGGER.error("==X Unable to download resource: ", ex);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOGGER.error("Exception closing inputStream! " + e.toString());
					}
				}
			}

		}

		return r;
	}

	/**
	 * Upload a stream.
	 */
	public synchronized static String uploadStream(InputStream inputStream, String url, int retry) throws Exception {
		// Treats the reply as the website JSON format.
		return uploadStream(inputStream, url, retry, true);
	}

	/**
	 * Upload a stream.
	 */
	public synchronized static String uploadStream(InputStream inputStream, String url, int retry, boolean isWebsiteWebcall) throws Exception {
		// Buffers the whole input into a byte array first, so each attempt uploads identical bytes
		// from a fresh stream; memory use equals the upload size. retry is the number of attempts,
		// and 0 or less makes none and goes straight to the final exception. With retry=3,
		// attempts run with i=3, 2, 1; an IOException on the last attempt is rethrown, and earlier
		// ones are retried.
		String response = null;
		ByteArrayOutputStream bufferedUpload = new ByteArrayOutputStream();
		StreamUtil.copy(inputStream, bufferedUpload);
		byte[] uploadBytes = bufferedUpload.toByteArray();

		for (int i = retry; i > 0; i--) {
			try {
				response = uploadStream(new ByteArrayInputStream(uploadBytes), url);
			} catch (IOException e) {
				if (i == 1) {
					throw e;
				}

				LOGGER.warn("==X Uploading resource failed. Retrying " + (i - 1) + " more times.");
				continue;
			}

			// A reply that fails to parse counts as a failed attempt: the loop moves on, and after
			// the last attempt it ends in the final RuntimeException.
			try {
				if (isWebsiteWebcall)
					response = parseWebsiteUploadResponse(response);
				else
					response = parseMvcUploadResponse(response);
			} catch (Exception e) {
				if (i == 0) {
					throw e;
				}
				LOGGER.warn("==X Uploading resource failed. Retrying " + (i - 1) + " more times.");
				continue;
			}

			// A null or empty parsed result is also a failure, for example a website reply with
			// success true but no url, which optString turns into "".
			if (!StringUtil.isNullOrEmpty(response)) {
				return response;
			}

			LOGGER.warn("==X Uploading resource failed. Retrying " + (i - 1) + " more times.");
		}

		throw new RuntimeException("Not successful within " + retry + " attempts");
	}

	/**
	 * Upload a stream.
	 */
	public synchronized static String uploadStream(InputStream inputStream, String url) throws IOException {
		// Fixed-length mode is off, so the length argument is ignored.
		return uploadStream(inputStream, url, false, -1);
	}

	/**
	 * Sends the input as one multipart part named and filed as "data". Returns the last line of
	 * the response body, or null when the server answered with an error status. The input stream
	 * is closed in finally whatever the outcome.
	 */
	public synchronized static String uploadStream(InputStream inputStream, String url, boolean enableFixedLengthStream, int fileLength) throws IOException {
		String serverResponse = null;
		DataOutputStream outStream = null;
		DataInputStream responseStream = null;
		boolean errorInResponse;
		int maxBufferSize = 4096;

		try {
			URL fileUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);

			if (enableFixedLengthStream) {
				// Rebuilds the framing sent around the file bytes so the declared length matches
				// exactly: the framing is 85 bytes, so a 1000-byte file declares 1085. fileLength
				// must equal what the input delivers, or the connection fails. entity.length()
				// counts chars, which matches writeBytes' one byte per char for this ASCII text.
				String entity = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + KEY_DATA + "\";filename=\"" + KEY_DATA + "\"" + lineEnd + lineEnd + lineEnd +
						twoHyphens + boundary + twoHyphens + lineEnd;

				connection.setFixedLengthStreamingMode(entity.length() + fileLength);
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			outStream = new DataOutputStream(connection.getOutputStream());
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; name=\"" + KEY_DATA + "\";filename=\"" + KEY_DATA + "\"" + lineEnd);

			outStream.writeBytes(lineEnd);

			int bufferSize = maxBufferSize;
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead;

			try {
				// Copies in 4096-byte chunks until read returns -1; a read of 0 bytes just loops
				// again.
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					outStream.write(buffer, 0, bytesRead);
				}

				// send multipart form data necesssary after file data...
				outStream.writeBytes(lineEnd);
				outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			} catch (Exception ex) {
				// Write failures are logged and rethrown, so a partial body does not decide the
				// result.
				LOGGER.error("Exception writing to output stream! " + ex.getMessage());
				throw new IOException(ex.getMessage(), ex);
			}

			errorInResponse = false;
			try {
				// HttpURLConnection throws from getInputStream for error statuses; the error
				// stream is then read only for the debug log, and the flag discards its text at
				// the end.
				responseStream = new DataInputStream(connection.getInputStream());
			} catch (Exception ex) {
				errorInResponse = true;
				responseStream = new DataInputStream(connection.getErrorStream());
			}

			String str;

			// Keeps only the final line, so a reply spread over several lines yields just its last
			// one to the parsers.
			while ((str = responseStream.readLine()) != null) {
				serverResponse = str;
				LOGGER.debug("==> Upload stream, Server Response: " + str);
			}
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
				if (responseStream != null) {
					responseStream.close();
				}
			} catch (IOException e) {
				LOGGER.error("==X Error closing stream after uploading resource.", e);
			}
		}

		if (errorInResponse) {
			serverResponse = null;
		}
		return serverResponse;
	}

	/**
	 * Expects {"success":true,"response":{"url":...}}: a false or missing success throws
	 * IllegalStateException, a non-object top level or response throws "Not json", an empty input
	 * returns null and a missing url returns "".
	 */
	private static String parseWebsiteUploadResponse(String response) throws Exception {
		String url = null;
		if (!StringUtil.isNullOrEmpty(response)) {
			Object object;
			try {
				object = new JSONTokener(response).nextValue();
				assertJson(object);
			} catch (JSONException ex) {
				LOGGER.error("==X Unable to parse upload server response", ex);
				throw ex;
			}

			if (!((JSONObject) object).optBoolean(KEY_SUCCESS))
				throw new IllegalStateException("Not success");

			JSONObject resp = ((JSONObject) object).optJSONObject(KEY_RESPONSE);
			assertJson(resp);
			url = resp.optString(KEY_URL);
		}
		return url;
	}

	/**
	 * Parses the same success/response shape as the upload parser, but returns the value at any
	 * key of the inner object, or "" when the key is absent.
	 */
	public static String parseWebsiteResponseForKey(String response, String key) throws Exception {
		String value = null;

		if (!StringUtil.isNullOrEmpty(response)) {

			Object object;
			try {
				object = new JSONTokener(response).nextValue();
				assertJson(object);
			} catch (JSONException ex) {
				LOGGER.error("==X Unable to parse upload server response", ex);
				throw ex;
			}

			if (!((JSONObject) object).optBoolean(KEY_SUCCESS))
				throw new IllegalStateException("Not success");

			JSONObject resp = ((JSONObject) object).optJSONObject(KEY_RESPONSE);
			assertJson(resp);
			value = resp.optString(key);
		}

		return value;
	}

	/**
	 * Reads a flat object and returns its "data" value, "" when absent; no success flag is checked
	 * here.
	 */
	private static String parseMvcUploadResponse(String response) throws Exception {
		String url = null;
		if (!StringUtil.isNullOrEmpty(response)) {
			Object object;
			try {
				object = new JSONTokener(response).nextValue();
				assertJson(object);
			} catch (JSONException ex) {
				LOGGER.error("==X Unable to parse upload server response", ex);
				throw ex;
			}

			url = ((JSONObject) object).optString(KEY_DATA);
		}
		return url;
	}

	/**
	 * Rejects anything that is not a JSONObject, including a top-level JSON array, string or
	 * number, with an unchecked exception.
	 */
	private static void assertJson(Object object) {
		boolean v = checkJsonObject(object);

		if (!v)
			throw new RuntimeException("Not json");
	}

	private static boolean checkJsonObject(Object object) {
		return object != null && object instanceof JSONObject;
	}
}
