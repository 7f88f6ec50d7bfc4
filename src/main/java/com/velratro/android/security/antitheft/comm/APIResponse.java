package com.velratro.android.security.antitheft.comm;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velratro.android.security.network.HTTPManager;

/**
 * A tracker server reply, read from its JSON body {"status", "deviceid", "message"}.
 */
public class APIResponse {
    private APIResponseStatus status;
    private String deviceid;
    private String message;

    // for Gson
    public APIResponse() {
    }

    public APIResponse(APIResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Reads a reply. Anything but a 200 with a known status comes back as Failed, so the result
     * always has a status.
     */
    public static APIResponse of(HTTPManager.Response response) {
        if (response.getStatusCode() == 200) {
            try {
                APIResponse result = new Gson().fromJson(response.getResponseBody(), APIResponse.class);
                if (result != null && result.status != null) {
                    return result;
                }
            } catch (JsonParseException e) {
                // not a tracker reply
            }
        }
        return new APIResponse(APIResponseStatus.Failed, "HTTP " + response.getStatusCode());
    }

    public APIResponseStatus getStatus() {
        return status;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getMessage() {
        return message;
    }
}
