package com.velratro.android.security.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Call and SMS filtering settings and the four number lists, kept as JSON in SharedPreferences.
 * The history of blocked calls is kept under its own key and written only by addBlockedCall, so a
 * screen saving its settings never overwrites a call recorded meanwhile.
 */
public class PrivacyConfig {
    private static final String PREF_FILE = "PrivacyConfig";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_HISTORY = "history";

    private boolean callFilteringEnabled = false;
    private PrivacyMode callFilteringMode = PrivacyMode.Disabled;
    private boolean unknownCallFilterEnabled = false;
    private boolean smsFilteringEnabled = false;
    private PrivacyMode smsFilteringMode = PrivacyMode.Disabled;
    private ArrayList<String> callBlackList = new ArrayList<String>();
    private ArrayList<String> callWhiteList = new ArrayList<String>();
    private ArrayList<String> smsBlackList = new ArrayList<String>();
    private ArrayList<String> smsWhiteList = new ArrayList<String>();

    /**
     * One blocked call: the caller's number ("" when withheld) and the time in ms.
     */
    public static class BlockedCall {
        public String number;
        public long time;

        public BlockedCall(String number, long time) {
            this.number = number;
            this.time = time;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static PrivacyConfig load(Context context) {
        String json = prefs(context).getString(KEY_CONFIG, null);
        PrivacyConfig config = json == null ? null : new Gson().fromJson(json, PrivacyConfig.class);
        return config == null ? new PrivacyConfig() : config;
    }

    public void save(Context context) {
        prefs(context).edit().putString(KEY_CONFIG, new Gson().toJson(this)).commit();
    }

    /**
     * Privacy counts as on while call or SMS filtering is on.
     */
    public boolean isEnabled() {
        return callFilteringEnabled || smsFilteringEnabled;
    }

    public boolean isCallFilteringEnabled() {
        return callFilteringEnabled;
    }

    public void enableCallFiltering() {
        callFilteringEnabled = true;
    }

    public void disableCallFiltering() {
        callFilteringEnabled = false;
    }

    public PrivacyMode getCallFilteringMode() {
        return callFilteringMode;
    }

    public void setCallFilteringMode(PrivacyMode mode) {
        callFilteringMode = mode;
    }

    public boolean isUnknownCallFilterEnabled() {
        return unknownCallFilterEnabled;
    }

    public void setUnknownCallFilterEnabled(boolean enabled) {
        unknownCallFilterEnabled = enabled;
    }

    public boolean isSmsFilteringEnabled() {
        return smsFilteringEnabled;
    }

    public void disableSMSFiltering() {
        smsFilteringEnabled = false;
    }

    public PrivacyMode getSmsFilteringMode() {
        return smsFilteringMode;
    }

    public void setSmsFilteringMode(PrivacyMode mode) {
        smsFilteringMode = mode;
    }

    // The lists are returned as stored; callers change them and then call save.
    public List<String> getCallBlackList() {
        return callBlackList;
    }

    public List<String> getCallWhiteList() {
        return callWhiteList;
    }

    public List<String> getSmsBlackList() {
        return smsBlackList;
    }

    public List<String> getSmsWhiteList() {
        return smsWhiteList;
    }

    /**
     * Blocked calls, oldest first.
     */
    public static List<BlockedCall> getBlockedCalls(Context context) {
        String json = prefs(context).getString(KEY_HISTORY, null);
        List<BlockedCall> list = json == null ? null
                : new Gson().<List<BlockedCall>>fromJson(json, new TypeToken<List<BlockedCall>>() {}.getType());
        return list == null ? new ArrayList<BlockedCall>() : list;
    }

    public static synchronized void addBlockedCall(Context context, String number) {
        List<BlockedCall> list = getBlockedCalls(context);
        list.add(new BlockedCall(number, System.currentTimeMillis()));
        prefs(context).edit().putString(KEY_HISTORY, new Gson().toJson(list)).commit();
    }
}
