package com.veldefen.flipclock;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads an XML document with an HTTP GET and parses it into a DOM. The parser keeps its
 * default settings, so whitespace text nodes stay in the tree: the YR.no branch of
 * WeatherServiceStart reads children by position.
 */
public class MyXmlParser {

    private static final String TAG = "FlipXmlParser";
    private static final int TIMEOUT_MS = 15000;

    public MyXmlParser() {
    }

    /**
     * Returns the Document that the URL answers, or null when the download or the parsing fails,
     * which fails WeatherServiceStart's attempt so its retry path runs.
     */
    public Document getXMLFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + code + " for " + url);
                return null;
            }

            InputStream in = conn.getInputStream();
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                return builder.parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + url + " " + e);
        } catch (Exception e) {
            // ParserConfigurationException and SAXException: a document that cannot be read.
            Log.e(TAG, "XML parse failed: " + url + " " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
