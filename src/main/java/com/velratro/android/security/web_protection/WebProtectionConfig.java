package com.velratro.android.security.web_protection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Web protection on/off, kept in SharedPreferences. It is off until a licence is activated
 * (RegistrationChooserActivity turns it on) and turned off again on deactivation; blocking also
 * needs the accessibility service to be enabled.
 */
public class WebProtectionConfig {
    private static final String PREF_FILE = "WebProtectionConfig";
    private static final String KEY_ENABLED = "enabled";

    private boolean enabled;

    public static WebProtectionConfig load(Context context) {
        WebProtectionConfig config = new WebProtectionConfig();
        config.enabled = prefs(context).getBoolean(KEY_ENABLED, false);
        return config;
    }

    public void save(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
