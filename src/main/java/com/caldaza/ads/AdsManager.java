/*
 * One process-wide user id, set at login, goes into every ads request URL. get performs a plain
 * GET for this package's ad classes, which check the status themselves.
 */
package com.caldaza.ads;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the logged-in user that ads are asked for, and reads from the ads server.
 */
public final class AdsManager {

    private static final String ADS_BASE_URL = "https://ads-api.example";

    private static String userId;

    private AdsManager() {
    }

    public static void setUserId(String userId) {
        AdsManager.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * The URL of an ads server path for the current user (an empty user_id before login).
     */
    static String userUrl(String path) {
        // For path /popup and user id a b, the result is the base followed by
        // /popup?user_id=a%20b. path must start with a slash and carry no query of its own.
        return ADS_BASE_URL + path + "?user_id=" + Uri.encode(userId == null ? "" : userId);
    }

    /**
     * GETs url and, when the status is 200, writes the body to out. Returns the status.
     */
    static int get(String url, ByteArrayOutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each wait is capped at 15 seconds, so a stalled server ends in an IOException
            // instead of holding the background task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any other status leaves out untouched and the response body unread.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
