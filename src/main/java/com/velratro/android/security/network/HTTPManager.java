package com.velratro.android.security.network;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Blocking HTTP POSTs; callers run it off the main thread. A call never returns null: when the
 * server cannot be reached the status is -1, with no headers and no body.
 */
public class HTTPManager {

    private static final String LOG_TAG = "HTTPManager";
    private static final int TIMEOUT_MS = 30000;
    private static HTTPManager instance;

    public static synchronized HTTPManager getInstance() {
        if (instance == null) {
            instance = new HTTPManager();
        }
        return instance;
    }

    /**
     * Form POST (application/x-www-form-urlencoded). Every value is form-encoded once; a null
     * value goes as "".
     */
    public Response post(String url, HashMap<String, String> params) {
        return send(url, "application/x-www-form-urlencoded; charset=utf-8", formBody(params), null);
    }

    public Response post(String url, String json) {
        return send(url, "application/json; charset=utf-8", json, null);
    }

    /** JSON POST that carries a session cookie in the Cookie header. */
    public Response post(String url, String json, String cookie) {
        return send(url, "application/json; charset=utf-8", json, cookie);
    }

    /**
     * Form POST whose XML reply is flattened into the map: "StatusCode" (Integer) is always set,
     * and on 200 every element without child elements adds its tag name and text, e.g.
     * "result" and "certkey". A reply that is not XML counts as a failure (-1).
     */
    public HashMap<String, Object> postForXml(String url, HashMap<String, String> params) {
        HashMap<String, Object> result = new HashMap<>();
        Response response = post(url, params);
        result.put("StatusCode", response.getStatusCode());
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getResponseBody().getBytes("UTF-8")))
                        .getElementsByTagName("*");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    if (element.getElementsByTagName("*").getLength() == 0) {
                        result.put(element.getTagName(), element.getTextContent().trim());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Bad XML reply from " + url + ": " + e);
                result.clear();
                result.put("StatusCode", -1);
            }
        }
        return result;
    }

    private String formBody(HashMap<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported.
        }
        return body.toString();
    }

    private Response send(String url, String contentType, String body, String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Header names are looked up case-insensitively; the status line (null key) is left out.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(status, headers, in == null ? null : readAll(in));
        } catch (IOException e) {
            Log.e(LOG_TAG, "POST " + url + " failed: " + e);
            return new Response(-1, new TreeMap<String, List<String>>(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Status, headers and body of one reply. */
    public static class Response {
        private final int statusCode;
        private final Map<String, List<String>> responseHeaders;
        private final String responseBody;

        Response(int statusCode, Map<String, List<String>> responseHeaders, String responseBody) {
            this.statusCode = statusCode;
            this.responseHeaders = responseHeaders;
            this.responseBody = responseBody;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Map<String, List<String>> getResponseHeaders() {
            return responseHeaders;
        }

        public String getResponseBody() {
            return responseBody;
        }
    }
}
