package com.velratro.android.security.antitheft;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the anti-theft tests share: the stored licence, the tracker account. */
public final class AntiTheftFixture {
    public static final String EMAIL = "user@example.com";

    private AntiTheftFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A paid licence, as product registration stores it (email may be null). */
    public static void storePaidLicence(String email) {
        RegistrationStatus licence = RegistrationStatus.load(app());
        licence.setEmail(email);
        licence.setKey("KEY-1234");
        licence.setSubscriptionType(SubscriptionType.PAID);
        licence.setSubscriptionStatus(SubscriptionStatus.ACTIVATED);
        licence.setExpires_On(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        licence.save(app());
    }

    /** A tracker account with one device, as a registration from that device makes it. */
    public static void trackerAccount(String password, String uid, String pin) {
        HTTPManager.getInstance().post(K7Application.TRACKER_SERVER_URL + "/devices/new/",
                "{\"userInfo\":{\"EmailId\":\"" + EMAIL + "\",\"Password\":\"" + password + "\"},"
                        + "\"device_data\":{\"UID\":\"" + uid + "\",\"LockPIN\":\"" + pin + "\"}}");
    }

    public static <T extends Service> T run(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }
}
