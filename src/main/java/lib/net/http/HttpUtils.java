/*
 * Opens each request through one helper that turns bad addresses into IOException, then reads a
 * HEAD response's Last-Modified value, sends a GET with a User-Agent, or POSTs UTF-8 text. The GET
 * and POST paths return the body decoded as UTF-8. The HEAD and body-reading paths disconnect in
 * finally, also when they fail.
 */
package lib.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small HTTP helpers. Every failure, a malformed or empty address included, ends in an IOException.
 */
public class HttpUtils {

    /**
     * @return the Last-Modified header of the address in epoch millis, 0 when the server sends none
     */
    public static long getLastModified(String url) throws IOException {
        HttpURLConnection connection = open(url, "HEAD");
        try {
            // An error status ends in an IOException naming the code, so a failed request is not
            // read as a missing header.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return connection.getLastModified();
        } finally {
            connection.disconnect();
        }
    }

    public static String getContent(String url, String userAgent) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("User-Agent", userAgent);
        return readBody(connection);
    }

    public static String post(String url, String data) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        // setDoOutput(true) must come before getOutputStream so the request carries a body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or more, getInputStream throws an IOException, so POST and GET
        // failures surface the same way as in getLastModified.
        return readBody(connection);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            return connection;
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("Bad address " + url, e);
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
