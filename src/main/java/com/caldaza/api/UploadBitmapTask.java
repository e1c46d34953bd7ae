/*
 * Uploads a bitmap as a PNG to the given URL in a hand-built multipart POST that carries the SDK's
 * token and app key headers. It reports the status code and response text to an optional Callback.
 * The request runs synchronously inside doInBackground, so the callbacks are called from the
 * task's worker thread.
 */
package com.caldaza.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadBitmapTask extends AsyncTask<Void, Void, Void> {

	private String url;
	private Bitmap bitmap;
	private Callback callback;

	public UploadBitmapTask(String url, Bitmap bitmap) {
		this.url = url;
		this.bitmap = bitmap;
	}

	public UploadBitmapTask(String url, Bitmap bitmap, Callback callback) {
		this.url = url;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String boundary = "*****";
		HttpURLConnection connection = null;
		OutputStream request = null;

		// The name comes from the current time in seconds, so two uploads in the same second get
		// the same name.
		String fileName = "IMG_" + System.currentTimeMillis() / 1000 + ".PNG";

		try {
			URL urlCon = new URL(url);
			connection = (HttpURLConnection) urlCon.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			connection.setRequestProperty("caldaza-token", GameConfigManager.getInstance().getAccessToken());
			connection.setRequestProperty("caldaza-appkey", GameConfigManager.getInstance().getAppKey());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 is ignored; the whole encoded image is
			// held in memory before it is sent.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			request = connection.getOutputStream();

			// A single part: the opening boundary, the disposition header, a blank line, the PNG
			// bytes, and then the closing boundary with its trailing "--".
			request.write(("--" + boundary + "\r\n").getBytes());
			request.write(("Content-Disposition: form-data; filename=\"" + fileName + "\"\r\n")
					.getBytes());
			request.write(("\r\n").getBytes());
			request.write(byteArray);
			request.write(("\r\n").getBytes());
			request.write(("--" + boundary + "--" + "\r\n").getBytes());

			// Reading the input stream completes the request. HttpURLConnection throws here for
			// error statuses such as 404, so those reach onFailure instead of onSuccess.
			InputStream responseStream = connection.getInputStream();
			byte[] buffer = new byte[1024];

			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			int read;
			while ((read = responseStream.read(buffer)) >= 0) {
				responseBytes.write(buffer, 0, read);
			}
			String response = responseBytes.toString("UTF-8");

			// Drops each NUL character together with the rest of its line; for example, "ok"
			// followed by a NUL and "junk" becomes "ok".
			response = response.replaceAll("\0.*", "");
			if (callback != null) {
				callback.onSuccess(connection.getResponseCode(), response);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onFailure(e);
			}
		} finally {
			// A failure while flushing or closing also calls onFailure, even if onSuccess has
			// already run.
			if (request != null) {
				try {
					request.flush();
					request.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onFailure(e);
					}
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

	public interface Callback {
		void onSuccess(int status, String response);

		void onFailure(Throwable t);
	}
}
