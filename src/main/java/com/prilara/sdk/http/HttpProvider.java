/*
 * Sends GET requests and JSON POST requests over HttpURLConnection, and returns each answer's body
 * as UTF-8 text through the shared read step, which also disconnects.
 */
package com.prilara.sdk.http;

import com.prilara.sdk.util.FileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Makes the requests over HttpURLConnection. An answer other than 2xx throws an IOException.
 */
public class HttpProvider {

    public UrlResponse get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return read(connection);
    }

    /**
     * The map's headers are set after the fixed Content-Type, so a Content-Type entry in the map
     * replaces it; a null body throws NullPointerException at getBytes.
     */
    public UrlResponse post(String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setDoOutput(true);
        // Closing the stream before read completes the body before getInputStream waits for the
        // answer.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return read(connection);
    }

    private UrlResponse read(HttpURLConnection connection) throws Exception {
        try {
            // disconnect runs whether the read succeeds or throws.
            return new UrlResponse(FileUtil.readFromStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
