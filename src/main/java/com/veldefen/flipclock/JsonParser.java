package com.veldefen.flipclock;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a JSON document with an HTTP GET. The connection goes through java.net.URL, so the
 * JVM's proxy settings apply.
 */
public class JsonParser {

    private static final String TAG = "FlipJsonParser";
    private static final int TIMEOUT_MS = 15000;

    public JsonParser() {
    }

    /**
     * Returns the JSONObject that the URL answers, or null when the download or the parsing fails.
     * WeatherServiceStart reads the result at once, so a null fails that attempt and its retry
     * path runs.
     */
    public JSONObject getJSONFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + code + " for " + url);
                return null;
            }

            String body = readBody(conn.getInputStream());
            return new JSONObject(body);
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + url + " " + e);
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse failed: " + url + " " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
