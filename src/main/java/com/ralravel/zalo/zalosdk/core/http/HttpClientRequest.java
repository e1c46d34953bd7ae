/*
 * addParams builds a URL-encoded form body, getText sends it using the enum constant's name as the
 * method and reads the whole reply, and getJSON parses that reply. Each getText call opens a new
 * connection and sends the same body again.
 */
package com.ralravel.zalo.zalosdk.core.http;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * One blocking form request (UTF-8, application/x-www-form-urlencoded). Run it off the main
 * thread. A failed request gives null, never an exception.
 */
public class HttpClientRequest {
	public enum Type {
		POST
	}

	private static final int TIMEOUT = 15000;

	private final Type type;
	private final String url;
	/**
	 * Grows with each addParams call; pairs keep their call order, and every copy of a repeated
	 * key is sent.
	 */
	private final StringBuilder params = new StringBuilder();

	public HttpClientRequest(Type type, String url) {
		this.type = type;
		this.url = url;
	}

	/**
	 * A null value is sent as an empty one.
	 */
	public void addParams(String key, String value) {
		try {
			if (params.length() > 0)
				params.append('&');
			// Both key and value are URL-encoded, so a space becomes '+' and '&' becomes %26.
			params.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The response body, or null when the request fails or the server answers an HTTP error.
	 */
	public String getText() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(type.name());
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw; the catch turns that into null.
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			Log.e(e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The response parsed as a JSON object, or null when there is none.
	 */
	public JSONObject getJSON() {
		try {
			String text = getText();
			// A body that is not a JSON object makes the constructor throw; this is logged and
			// gives null, the same as a failed request.
			return text == null ? null : new JSONObject(text);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}
}
