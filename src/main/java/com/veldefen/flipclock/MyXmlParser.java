package com.veldefen.flipclock;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads an XML document with an HTTP GET and parses it into a DOM. The parser keeps its
 * default settings, so whitespace text nodes stay in the tree: the YR.no branch of
 * WeatherServiceStart reads children by position.
 */
public class MyXmlParser {

    private static final String TAG = "FlipXmlParser";

    /**
     * Returns the Document that the URL answers, or null when the download or the parsing fails,
     * which fails WeatherServiceStart's attempt so its retry path runs.
     */
    public Document getXMLFromUrl(String url) {
        // Reuses JsonParser's GET, so the same 15 s timeouts and the 200-only rule apply here.
        try (InputStream in = JsonParser.get(url)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            Log.e(TAG, "XML download failed: " + url + " " + e);
            return null;
        }
    }
}
