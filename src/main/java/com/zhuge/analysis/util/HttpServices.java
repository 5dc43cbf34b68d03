package com.zhuge.analysis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpServices {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, and that counts as offline.
        return null != info && info.isConnected();
    }

    /**
     * Sends params as a URL-encoded form and returns the reply body, or null when the request
     * fails. The system property api.url, when set, takes the place of url. Only the POST form is
     * written, the one the store asks for.
     */
    public byte[] requestApi(String url, Map<String, Object> params, boolean post) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Both key and value are encoded in UTF-8. A null value is sent as the text "null"
                // through String.valueOf.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // The property is read on every call, so it can be changed between requests.
            conn = (HttpURLConnection) new URL(System.getProperty("api.url", url)).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // An HTTP error status makes getInputStream throw. That failure, like a timeout or a
            // refused connection, comes back as null, never as an exception.
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
