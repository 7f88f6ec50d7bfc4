package com.velratro.android.security.BackupRestore;

import com.velratro.android.security.network.HTTPManager;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request to the backup server on the calling (worker) thread and returns the reply body.
 */
public class ServiceHandler {
    public static final int POST = 2;

    public ServiceHandler() {
    }

    /**
     * With method POST the JSON object is sent as the request body. Returns the body of the reply,
     * or null when no reply could be obtained (an HTTP error status counts as none).
     */
    public String makeServiceCall(String url, int method, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                os.close();
            }
            if (conn.getResponseCode() >= 400)
                return null;
            return HTTPManager.readAll(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
