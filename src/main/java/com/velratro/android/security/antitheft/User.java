package com.velratro.android.security.antitheft;

import com.google.gson.Gson;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.antitheft.comm.APIResponse;
import com.velratro.android.security.antitheft.comm.APIResponseStatus;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.network.HTTPManager;

import java.util.HashMap;
import java.util.List;

/**
 * The tracker account. Signing in keeps the session cookie for the requests that follow. Every
 * call blocks, so callers run it off the main thread.
 */
public class User {
    private static User sInstance;

    private String mCookie;

    public static synchronized User getInstance() {
        if (sInstance == null) {
            sInstance = new User();
        }
        return sInstance;
    }

    /**
     * Never returns null: a failed sign-in comes back with a status other than LoginSuccess.
     */
    public APIResponse signIn(String email, String password) {
        mCookie = null;
        HashMap<String, String> body = new HashMap<>();
        body.put("EmailId", email);
        body.put("Password", password);
        HTTPManager.Response response = post(AntiTheftRegistrationService.SIGNIN_PATH, body, null);
        APIResponse result = APIResponse.of(response);
        if (result.getStatus() == APIResponseStatus.LoginSuccess) {
            mCookie = sessionCookie(response);
        }
        return result;
    }

    /**
     * Asks the tracker to mail a password reset to the account's email; true when it accepted.
     */
    public boolean resetPassword(String email) {
        HashMap<String, String> body = new HashMap<>();
        body.put("EmailId", email);
        return APIResponse.of(post(AntiTheftRegistrationService.FORGOT_PW_PATH, body, null)).getStatus()
                == APIResponseStatus.ForgotPasswordSuccess;
    }

    /**
     * Sets a new account password in the session of the last successful signIn.
     */
    public boolean changePassword(String newPassword) {
        HashMap<String, String> body = new HashMap<>();
        body.put("Password", newPassword);
        return APIResponse.of(post(AntiTheftRegistrationService.CHANGE_PW_PATH, body, mCookie)).getStatus()
                == APIResponseStatus.PasswordChangeSuccess;
    }

    public String getCookie() {
        return mCookie;
    }

    // The paths are relative to the tracker server.
    private static HTTPManager.Response post(String path, HashMap<String, String> body, String cookie) {
        return HTTPManager.getInstance().post(K7Application.TRACKER_SERVER_URL + path, new Gson().toJson(body), cookie);
    }

    // "name=value" of every Set-Cookie header, without the attributes.
    private static String sessionCookie(HTTPManager.Response response) {
        List<String> headers = response.getResponseHeaders().get("Set-Cookie");
        if (headers == null) {
            return null;
        }
        StringBuilder cookie = new StringBuilder();
        for (String header : headers) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(header.split(";", 2)[0].trim());
        }
        return cookie.toString();
    }
}
