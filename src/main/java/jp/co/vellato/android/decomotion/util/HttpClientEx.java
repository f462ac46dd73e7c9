/*
 * Sends GET and POST requests through HttpURLConnection, returning the response body as text or as
 * bytes, and carries one cookie string from response to request across calls on the same instance.
 * The public get and post overloads fill in nulls and hand off to requestBase for text, while
 * getByteRequest uses requestBase2 for bytes. Each call opens a new connection, adds the caller's
 * headers and then the stored cookie, and writes a form body for POST. It then records the status
 * code, reads the body and keeps any Set-Cookie value. Since mLastStatusCode and mCookie are
 * instance state, getLastStatusCode reports only the latest call.
 */
package jp.co.vellato.android.decomotion.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClientEx {
	/**
	 * Timeout in seconds, static and so shared by every instance; requestBase converts it to
	 * milliseconds, e.g. 15 becomes 15000 ms for both connect and read.
	 */
	public static int TimeOut = 15;
	
	private String mScheme;
	
	private int mHttpPort;
	
	private int mHttpsPort;
	
	private String mCookie;
	
	/**
	 * Holds -1 until a response code has been read.
	 */
	private int mLastStatusCode = -1;

	private boolean enableCookie;

	/**
	 * The scheme and ports are only stored for the getters; requests go to the URL exactly as the
	 * caller passes it.
	 */
	public HttpClientEx(String scheme, int http, int https) {
		mScheme = scheme;
		mHttpPort = http;
		mHttpsPort = https;
	}

	public HttpClientEx() {
		this("http", 80, 443);
	}

	public String getRequest(String url) throws IOException {
		return getRequest(url, null);
	}

	public String getRequest(String url, Map<String, String> headers)
			throws IOException {

		return getRequest(url, headers, null);
	}

	public String getRequest(String url, Map<String, String> headers,
			String charset) throws IOException {

		return requestBase(url, "GET", null, headers, charset);
	}


	/**
	 * Shared body of GET and POST. The body is decoded with the charset, or the platform default
	 * when it is null.
	 */
	private String requestBase(String requestUrl, String method,
			Map<String, String> params, Map<String, String> headers,
			String charset) throws ProtocolException,
			MalformedURLException, IOException {
		String ret = null;

		URL url = new URL(requestUrl);

		HttpURLConnection con = null;
		// Reset first so that a call failing before getResponseCode leaves -1 rather than the
		// previous call's status.
		this.mLastStatusCode = -1;

		try {
			con = (HttpURLConnection) url.openConnection();
			con.setAllowUserInteraction(false);
			// A 3xx response is returned as is and not followed; its code shows in
			// getLastStatusCode.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			con.setUseCaches(false);
			con.setReadTimeout(TimeOut * 1000);
			con.setConnectTimeout(TimeOut * 1000);
			// This is a JVM-wide system property, so it affects every HttpURLConnection in the
			// process, not just this client.
			System.setProperty("http.keepAlive", "false");


			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					con.setRequestProperty(header.getKey(),
							header.getValue());
				}
			}

			// setRequestProperty replaces earlier values, so the stored cookie overrides any
			// Cookie header the caller supplied.
			if (mCookie != null) {
				con.setRequestProperty("Cookie", mCookie);
			}

			// Only POST enables output, so for GET the check below is false and no body is
			// written.
			if (method.equals("POST")) {
				con.setDoInput(true);
				con.setDoOutput(true);
			}

			con.connect();

			// For POST, params must be non-null, because createPostData iterates the map directly.
			if (con.getDoOutput() && con.getDoInput()) {
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(createPostData(params));
				wr.flush();
				wr.close();
			}

			// The status is stored before the body is read because
			// HttpURLConnection.getInputStream throws IOException for error statuses. In that case
			// the code stays readable, but no body or cookie is taken.
			mLastStatusCode = con.getResponseCode();
			ret = convertToString(con.getInputStream(), charset);
			// Replaced by each successful response that sets one; a response without Set-Cookie
			// keeps the session cookie.
			String cookie = con.getHeaderField("Set-Cookie");
			if (cookie != null) {
				mCookie = cookie;
			}
		} finally {
			if (con != null) {
				// Runs on success and on exception alike.
				con.disconnect();
			}
		}

		return ret;
	}


	/**
	 * Follows the same flow as requestBase but returns the raw body bytes, uses a fixed 15-second
	 * timeout and leaves the keep-alive property alone.
	 */
	private byte[] requestBase2(String requestUrl, String method,
			Map<String, String> params, Map<String, String> headers,
			String charset) throws IOException {
		byte[] ret = null;

		URL url = new URL(requestUrl);

		HttpURLConnection con = null;
		this.mLastStatusCode = -1;

		try {
			con = (HttpURLConnection) url.openConnection();
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			con.setUseCaches(false);
			con.setReadTimeout(15 * 1000);
			con.setConnectTimeout(15 * 1000);

			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					con.setRequestProperty(header.getKey(),
							header.getValue());
				}
			}

			if (mCookie != null) {
				con.setRequestProperty("Cookie", mCookie);
			}

			if (method.equals("POST")) {
				con.setDoInput(true);
				con.setDoOutput(true);
			}

			con.connect();

			if (con.getDoOutput() && con.getDoInput()) {
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(createPostData(params));
				wr.flush();
				wr.close();
			}

			mLastStatusCode = con.getResponseCode();
			ret = toBytes(con.getInputStream());
			String cookie = con.getHeaderField("Set-Cookie");
			if (cookie != null) {
				mCookie = cookie;
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return ret;
	}

	/**
	 * Copies the stream in 2048-byte chunks until read returns -1; an empty body yields a
	 * zero-length array.
	 */
	private byte[] toBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			byte[] buff = new byte[2048];
			int len = in.read(buff);

			while (len != -1) {
				out.write(buff, 0, len);
				len = in.read(buff);
			}
			return out.toByteArray();
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Reads the whole text, line terminators included.
	 */
	private String convertToString(InputStream is, String charset) throws IOException {
		// An unknown charset name makes InputStreamReader throw UnsupportedEncodingException
		// before anything is read.
		BufferedReader rd = new BufferedReader(charset == null ? new InputStreamReader(is)
				: new InputStreamReader(is, charset));
		char[] buff = new char[2048];
		int len;
		StringBuffer response = new StringBuffer();
		try {
			while ((len = rd.read(buff)) != -1) {
				response.append(buff, 0, len);
			}
		} finally {
			if (rd != null) {
				rd.close();
				rd = null;
			}
		}
		return response.toString();
	}

	/**
	 * Values are URL-encoded as UTF-8, so the body is plain ASCII, and a trailing '&' is always
	 * left, e.g. {a=1,b=x y} gives "a=1&b=x+y&". Order follows the map's iteration order.
	 */
	private String createPostData(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuffer bf = new StringBuffer();
		for (Map.Entry<String, String> param : params
				.entrySet()) {
			bf.append(param.getKey()).append("=")
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			bf.append("&");
		}
		return bf.toString();
	}

	/**
	 * Headers may be null; no body is sent.
	 */
	public byte[] getByteRequest(String url, Map<String, String> headers) throws IOException {
		return requestBase2(url, "GET", null, headers, null);
	}
	
	public int getLastStatusCode() {
		return mLastStatusCode;
	}
	
	public String postRequest(String url,
			Map<String, String> params,
			Map<String, String> headers, String charset)
			throws IOException {
		return requestBase(url, "POST", params, headers,
				charset);
	}

	public String postRequest(String url,
			Map<String, String> params) throws IOException {
		return postRequest(url, params, null, null);
	}

	public String getScheme() {
		return mScheme;
	}

	public int getHttpPort() {
		return mHttpPort;
	}

	public int getHttpsPort() {
		return mHttpsPort;
	}

	public void enableCookie(boolean enabled) {
		enableCookie = enabled;
	}

	/**
	 * Replaces the value sent on the next request; null stops the Cookie header until a response
	 * sets one again.
	 */
	public void setCookie(String cookie) {
		mCookie = cookie;
	}

	public String getCookie() {
		return mCookie;
	}

}
