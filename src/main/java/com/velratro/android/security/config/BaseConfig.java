package com.velratro.android.security.config;

// Names of the general settings preference store.
public class BaseConfig {

    public static final String SETTINGS_PREFERECE = "GeneralSettings";

    // boolean: show notifications ("chknotify" in GeneralSettings)
    public static final String SETTINGS_KEY = "notify";
}
