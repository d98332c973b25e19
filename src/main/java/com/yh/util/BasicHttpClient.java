/*
 * Both public methods go through request(), which sends POST when a body is given, even an empty
 * one, and GET for null. Any non-200 status or any exception becomes "", so callers cannot tell an
 * empty reply from a failure.
 */
package com.yh.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET and POST; each returns the response body as text, or "" when the request fails.
 */
public class BasicHttpClient {
	/**
	 * 15 seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	public String httpGet(String url) {
		return request(url, null);
	}

	/**
	 * @param params 表单参数，如 "a=1&b=2"
	 */
	public String httpPost(String url, String params) {
		// Null params becomes "", so httpPost always sends a POST, never a GET.
		return request(url, params == null ? "" : params);
	}

	private String request(String url, String postBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (postBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(postBody.getBytes("UTF-8"));
				os.close();
			}
			// Only 200 counts as success; 201 or 204 also return "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every path, including the early return and the exception path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
