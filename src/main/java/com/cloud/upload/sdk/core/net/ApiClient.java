/*
 * One shared client that opens connections with URL-encoded name-value pairs and reads answers as
 * UTF-8 text. get() puts the pairs in the query, while post() sends them as a form body. Callers
 * that stream their own body, such as ChunkWorker, call open() and then read() themselves.
 */
package com.cloud.upload.sdk.core.net;

import com.cloud.upload.sdk.core.common.UploadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP calls of the upload SDK: the parameters go as name-value pairs, the answer comes back as
 * text. A failed call throws an UploadException with code NETWORK_ERROR.
 */
public class ApiClient {
    public static final String NETWORK_ERROR = "C00001";
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    public String get(String url, List<? extends NameValuePair> pairs) throws UploadException {
        return read(open(url, pairs, "GET"));
    }

    public String post(String url, List<? extends NameValuePair> pairs) throws UploadException {
        // Null pairs leave the URL unchanged, since these pairs travel in the body instead.
        HttpURLConnection conn = open(url, null, "POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(encode(pairs).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new UploadException(e.toString(), NETWORK_ERROR);
        }
        return read(conn);
    }

    /** A connection to url with the pairs in its query; a POST is left open for its body. */
    public HttpURLConnection open(String url, List<? extends NameValuePair> pairs, String method) throws UploadException {
        try {
            // The separator depends on the URL: u?x=1 with file_id=a gives u?x=1&file_id=a, while
            // u gives u?file_id=a.
            String query = pairs == null || pairs.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + encode(pairs);
            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            conn.setRequestMethod(method);
            // Only a POST gets an output stream for its body.
            conn.setDoOutput("POST".equals(method));
            return conn;
        } catch (IOException e) {
            throw new UploadException(e.toString(), NETWORK_ERROR);
        }
    }

    /** The answer's text; an HTTP error status throws. */
    public String read(HttpURLConnection conn) throws UploadException {
        try {
            int status = conn.getResponseCode();
            // Any status outside 200 to 299 fails, so 204 passes and 302 throws with the message
            // HTTP 302.
            if (status / 100 != 2) {
                throw new UploadException("HTTP " + status, NETWORK_ERROR);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
            }
            return text.toString("UTF-8");
        } catch (IOException e) {
            throw new UploadException(e.toString(), NETWORK_ERROR);
        } finally {
            // The connection is dropped whether the answer was read or an exception was thrown.
            conn.disconnect();
        }
    }

    private static String encode(List<? extends NameValuePair> pairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder turns a space into a plus sign, so the name a b is sent as a+b.
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
