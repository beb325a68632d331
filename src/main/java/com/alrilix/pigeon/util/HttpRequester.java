package com.alrilix.pigeon.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends form parameters over plain HTTP. Parameters are joined as k=v&amp;k=v with the values
 * URL-encoded in the default content encoding: a query string for GET, a form body for POST. The
 * response body is read in the same encoding. An HTTP error status throws IOException.
 */
public class HttpRequester {

	/**
	 * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read; running out
	 * throws SocketTimeoutException, which is an IOException.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * The default is the platform charset, so requests encode differently between machines until
	 * this is set.
	 */
	private String defaultContentEncoding = Charset.defaultCharset().name();

	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}

	public String getDefaultContentEncoding() {
		return defaultContentEncoding;
	}

	public HttpRespons sendGet(String urlString, Map<String, String> params) throws IOException {
		String query = joinParams(params);
		if (query.length() > 0) {
			urlString += (urlString.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return send(urlString, "GET", null);
	}

	public HttpRespons sendPost(String urlString, Map<String, String> params) throws IOException {
		// joinParams never returns null, so a POST with no parameters still sends an empty form
		// body.
		return send(urlString, "POST", joinParams(params));
	}

	private HttpRespons send(String urlString, String method, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// GET passes a null body, so no output stream is opened; with doOutput set,
			// HttpURLConnection sends the request as POST.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + defaultContentEncoding);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(defaultContentEncoding));
				out.close();
			}
			// For a status of 400 or above, getInputStream throws IOException.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			in.close();
			// The whole body is held in memory before it is decoded.
			return new HttpRespons(new String(bytes.toByteArray(), defaultContentEncoding));
		} finally {
			// disconnect runs on success and on failure.
			conn.disconnect();
		}
	}

	/**
	 * A null map or value gives an empty string for it; keys and values are both URL-encoded.
	 */
	private String joinParams(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), defaultContentEncoding)).append('=');
				// A null value gives "k="; the space in "a b" is encoded as '+', so q="a b"
				// becomes "q=a+b". Pairs follow the map's iteration order.
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), defaultContentEncoding));
			}
		}
		return sb.toString();
	}
}
