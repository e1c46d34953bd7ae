/*
 * Static helpers for the SDK: version and permission checks, JSON conversions, an HMAC request
 * signature, AES encryption with a prepended IV, and a multipart file upload over
 * HttpURLConnection. The methods share no state, and each can be called on its own.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ralravel.zalo.devicetrackingsdk.ZPermissionManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * True only below API 14; an SDK_INT equal to that level gives false.
	 */
	public static boolean belowSandwich() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isPerMissionGranted(Context context, String permission) {
		return ZPermissionManager.isPermissionGranted(context, permission);
	}

	/**
	 * A null map gives an empty object.
	 */
	public static JSONObject mapToJSONObject(Map<String, String> map) {
		return map == null ? new JSONObject() : new JSONObject(map);
	}

	/**
	 * A copy of the array without the item at index.
	 */
	public static JSONArray remove(int index, JSONArray array) {
		// A new array is built, so the input stays unchanged, and an index outside 0..length-1
		// gives a full copy. Example: [a, b, c] with index 1 gives [a, c].
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index)
				result.put(array.opt(i));
		}
		return result;
	}

	/**
	 * Lower-case hex HMAC-SHA256, keyed by secret, of host + path + "?" + key1=value1&key2=value2...
	 * with the pairs in the given order and the values as they are (null as empty).
	 */
	public static String getSignature(String host, String path, String[] keys, String[] values, String secret) throws Exception {
		StringBuilder message = new StringBuilder(host).append(path).append('?');
		// values must be at least as long as keys, or indexing throws
		// ArrayIndexOutOfBoundsException. Example: host "h", path "/p", keys {a, b} and values {1,
		// null} sign the text "h/p?a=1&b=".
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				message.append('&');
			message.append(keys[i]).append('=').append(values[i] == null ? "" : values[i]);
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(message.toString().getBytes("UTF-8"))) {
			// Each byte becomes two hex digits, so the 32-byte digest gives a 64-character string.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * AES/CBC/PKCS5Padding of the UTF-8 content with the Base64 key; the random 16-byte IV comes
	 * first in the result.
	 */
	public static byte[] encrypt(String privateKey, String content) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV on every call makes the same content encrypt to different bytes each time;
		// the receiver must take the first 16 bytes as the IV.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The decoded key length selects AES-128, -192 or -256; any other length makes init throw.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(privateKey, Base64.DEFAULT), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	/**
	 * Posts a multipart/form-data request: the params as text fields, then data as the file part
	 * named field with the given file name. Returns the response body; throws when the request fails.
	 */
	public static String postFile(String url, String fileName, String field, byte[] data, Map<String, String> params) throws Exception {
		// Each part starts with "--" and this boundary, and the body ends with the boundary
		// followed by "--".
		String boundary = "----zdt" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			StringBuilder head = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(param.getKey())
							.append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
				}
			}
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field)
					.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			OutputStream out = conn.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			out.write(data);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// The \\A delimiter makes the scanner return the whole body as one token, and an empty
			// body gives "". An HTTP error status makes getInputStream throw; that exception
			// reaches the caller after finally disconnects.
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			conn.disconnect();
		}
	}
}
