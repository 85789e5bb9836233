/*
 * Opens a connection, sets both timeouts and reads the body through readBody, which HttpPoster
 * also reuses along with TIMEOUT. The connection is always disconnected in finally.
 */
package chat.colombia.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and returns the response body, or null on any failure (no connection,
 * an error status, a bad URL).
 */
public class HttpGetter {
    /**
     * Milliseconds, used for both the connect and read timeouts, so a request can wait up to 15 s
     * to connect and 15 s per read.
     */
    static final int TIMEOUT = 15000;

    public String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return readBody(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the body as UTF-8 text, or null when the status is not 2xx.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // A 3xx, 4xx or 5xx status yields null without reading the stream; for example, a 404
        // returns null.
        if (code < 200 || code > 299) {
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are collected first and decoded once, so a multibyte UTF-8 character split
        // across 4096-byte reads stays intact.
        return out.toString("UTF-8");
    }
}
