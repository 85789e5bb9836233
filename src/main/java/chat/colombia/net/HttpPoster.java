/*
 * Builds a form body from the map, sends it with a fixed length and reads the reply through
 * HttpGetter.readBody, so it shares the same timeouts and status rule.
 */
package chat.colombia.net;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a map as an application/x-www-form-urlencoded POST and returns the response body, or
 * null on any failure (no connection, an error status, a bad URL).
 */
public class HttpPoster {

    public String post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined with '&' in the map's iteration order, and keys and values are
            // URL-encoded, so {a="x y"} becomes "a=x+y".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HttpGetter.TIMEOUT);
            connection.setReadTimeout(HttpGetter.TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The byte length must be known before streaming, which is why the body is encoded
            // first: the header then matches exactly and no chunking is used.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            // The output is closed before the status is read, so the request is complete.
            out.close();
            return HttpGetter.readBody(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
