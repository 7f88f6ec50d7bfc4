// Stand-in for the WebEngage analytics SDK (needs its maker's servers): keeps in memory the push
// token and push data it is given, and hands out one shared Analytics and User.
package com.webengage.sdk.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebEngage {
    private static final WebEngage INSTANCE = new WebEngage();

    private final Analytics mAnalytics = new Analytics();
    private final User mUser = new User();
    private String mRegistrationId;
    private final List<Map<String, String>> mReceived = new ArrayList<>();

    public static WebEngage get() {
        return INSTANCE;
    }

    public Analytics analytics() {
        return mAnalytics;
    }

    public User user() {
        return mUser;
    }

    public synchronized void setRegistrationID(String token) {
        mRegistrationId = token;
    }

    public synchronized String getRegistrationID() {
        return mRegistrationId;
    }

    /** Push data handed over by the app. */
    public synchronized void receive(Map<String, String> data) {
        mReceived.add(new HashMap<>(data));
    }

    public synchronized List<Map<String, String>> getReceived() {
        return new ArrayList<>(mReceived);
    }
}
