/*
 * Static helper that POSTs a UTF-8 JSON body to a URL and returns the response body decoded as
 * UTF-8.
 */
package com.ai.aif.msgframe.common.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpRequest {

	private HttpRequest() {
	}

	/**
	 * POSTs a JSON body and returns the answer as text.
	 */
	public static String sendPost(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connecting may take at most 5 s, and a read may wait at most 10 s, so a silent
			// server raises a timeout instead of blocking forever.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws an IOException for an HTTP error status, so only successful
			// responses are returned as text.
			try (InputStream is = conn.getInputStream()) {
				return new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs even when writing or reading fails, so the connection is always released.
			conn.disconnect();
		}
	}
}
