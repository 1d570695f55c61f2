/*
 * Opens one HttpURLConnection per call and writes the body if the request has one. It reads the
 * reply text from the normal stream or the error stream, depending on the status, so error answers
 * come back just as successes do. Any IOException or runtime failure gives null, and a connection
 * that was opened is always disconnected.
 */
package com.gallavik.commontools.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests over HttpURLConnection, on the caller's thread.
 */
public class RequestClient {

    /**
     * The limit applies to connecting and to each read wait separately, so a slow but steady
     * download can run longer than 15 s.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Returns the answer whatever its status, or null when the request fails (bad URL, no
     * connection, timeout).
     */
    public Response performRequest(Request request) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL, or a connection that is not HTTP, fails here and ends in the null
            // return.
            connection = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod());
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it in the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }
            // getResponseCode sends the request and waits for the reply. Codes of 400 and up are
            // read from getErrorStream, because getInputStream throws for them.
            int code = connection.getResponseCode();
            InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, readText(is));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream is) throws IOException {
        // getErrorStream may return null when there is no body, and this turns that into the ""
        // that Response documents.
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = is) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // The whole body is decoded once, so UTF-8 characters split across two reads stay intact.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
