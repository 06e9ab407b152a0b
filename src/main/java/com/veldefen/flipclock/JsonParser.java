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
 * Downloads a JSON document with an HTTP GET.
 */
public class JsonParser {

    private static final String TAG = "FlipJsonParser";
    /**
     * Applies to connecting and to each read separately, so a slow but steady body can take longer
     * than 15 s overall.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns the JSONObject that the URL answers, or null when the download or the parsing fails,
     * which fails WeatherServiceStart's attempt so its retry path runs.
     */
    public JSONObject getJSONFromUrl(String url) {
        // If get throws, no stream was opened and there is nothing to close.
        try (InputStream in = get(url)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "JSON download failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * Opens an HTTP GET of the URL through java.net.URL, so the JVM's proxy settings apply.
     */
    static InputStream get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Any status but 200, 204 and 304 included, becomes an IOException and so a null result in
        // getJSONFromUrl.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        return conn.getInputStream();
    }
}
