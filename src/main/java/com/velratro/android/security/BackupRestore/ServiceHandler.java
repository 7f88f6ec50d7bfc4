package com.velratro.android.security.BackupRestore;

import com.velratro.android.security.network.HTTPManager;

import org.json.JSONObject;

/**
 * Sends a request to the backup server on the calling (worker) thread and returns the reply body.
 */
public class ServiceHandler {
    public static final int POST = 2;

    public ServiceHandler() {
    }

    /**
     * The JSON object is POSTed as the request body (POST is the only method). Returns the body of
     * the reply, or null when no reply could be obtained (an HTTP error status counts as none).
     */
    public String makeServiceCall(String url, int method, JSONObject params) {
        HTTPManager.Response response = HTTPManager.getInstance().post(url, params.toString());
        return response.getStatusCode() >= 400 ? null : response.getResponseBody();
    }
}
