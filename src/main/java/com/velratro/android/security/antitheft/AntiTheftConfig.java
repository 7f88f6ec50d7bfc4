/*
 * Keeps anti-theft settings in one private preference file. Each read checks the pending-change
 * map first and falls back to the shared preferences, so an unsaved set shows at once on this
 * object while other values follow the store. save writes the whole map in one commit and empties
 * it. Typical use is load, any number of gets and sets, then save.
 */
package com.velratro.android.security.antitheft;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Anti-theft settings and state, one preference key each. Setters change only this object and
 * save(Context) writes what was set. Every value not set on this object is read from the store,
 * so a screen holding an older object neither misses nor overwrites what others saved meanwhile
 * (the lock, admin rights, trusted numbers).
 */
public class AntiTheftConfig {
    private static final String PREF_FILE = "AntiTheftConfig";

    /**
     * Read on each get, so values saved through other objects on the same file show up without
     * reloading.
     */
    private final SharedPreferences mPrefs;
    // Values set and not saved yet; null removes the key.
    private final Map<String, Object> mChanges = new HashMap<>();

    private AntiTheftConfig(Context context) {
        mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static AntiTheftConfig load(Context context) {
        return new AntiTheftConfig(context);
    }

    /**
     * Every pending key is written or removed in one editor and committed synchronously, and only
     * then is the map cleared; a save with no changes still commits an empty edit.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> change : mChanges.entrySet()) {
            Object value = change.getValue();
            // A pending null stands for a removal: setEmail(null) followed by save deletes the
            // "email" key, so getEmail returns null again.
            if (value == null) {
                editor.remove(change.getKey());
            } else if (value instanceof Boolean) {
                editor.putBoolean(change.getKey(), (Boolean) value);
            } else {
                editor.putString(change.getKey(), (String) value);
            }
        }
        editor.commit();
        mChanges.clear();
    }

    private boolean getBoolean(String key, boolean defValue) {
        // A pending value wins over the stored one: after setEnabled(true) without save, isEnabled
        // is true here but false on a freshly loaded object.
        return mChanges.containsKey(key) ? (Boolean) mChanges.get(key) : mPrefs.getBoolean(key, defValue);
    }

    private String getString(String key) {
        // containsKey is used rather than a null check, so a pending removal reads as null instead
        // of the stored value.
        return mChanges.containsKey(key) ? (String) mChanges.get(key) : mPrefs.getString(key, null);
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        mChanges.put("enabled", enabled);
    }

    // Written by DeviceSecurityAdminReceiver when the app gains or loses device admin.
    public boolean isAdminRights() {
        return getBoolean("admin_rights", false);
    }

    public void setAdminRights(boolean adminRights) {
        mChanges.put("admin_rights", adminRights);
    }

    public RegistrationStatus getRegistrationStatus() {
        String status = getString("registration_status");
        // The enum is stored by name; Enum.valueOf throws IllegalArgumentException for a stored
        // name that matches no constant.
        return status == null ? RegistrationStatus.Unregistered : RegistrationStatus.valueOf(status);
    }

    public void setRegistrationStatus(RegistrationStatus status) {
        // A null status removes the key, which then reads back as Unregistered.
        mChanges.put("registration_status", status == null ? null : status.name());
    }

    // The tracker account's user name is its email.
    public String getUsername() {
        return getEmail();
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        mChanges.put("email", email);
    }

    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String password) {
        mChanges.put("password", password);
    }

    public String getPin() {
        return getString("pin");
    }

    public void setPin(String pin) {
        mChanges.put("pin", pin);
    }

    public String getPhoneNumber() {
        return getString("phone_number");
    }

    public void setPhoneNumber(String phoneNumber) {
        mChanges.put("phone_number", phoneNumber);
    }

    // The id the tracker gave this device.
    public String getDeviceId() {
        return getString("device_id");
    }

    public void setDeviceId(String deviceId) {
        mChanges.put("device_id", deviceId);
    }

    public void setGpsTurnOn(boolean gpsTurnOn) {
        mChanges.put("gps_turn_on", gpsTurnOn);
    }

    // Set by ScreenLockService while the lock screen must stay up.
    public boolean isDeviceLocked() {
        return getBoolean("device_locked", false);
    }

    public void setDeviceLocked(boolean deviceLocked) {
        mChanges.put("device_locked", deviceLocked);
    }

    public String getLockScreenMsg() {
        return getString("lock_screen_msg");
    }

    public void setLockScreenMsg(String lockScreenMsg) {
        mChanges.put("lock_screen_msg", lockScreenMsg);
    }

    public boolean shouldLockOnRestart() {
        return getBoolean("lock_on_restart", false);
    }

    public void setLockOnRestart(boolean lockOnRestart) {
        mChanges.put("lock_on_restart", lockOnRestart);
    }

    public boolean shouldWipeDeviceOnRepeatedWrongPIN() {
        return getBoolean("wipe_on_wrong_pin", false);
    }

    public void setWipeOnRepeatedWrongPIN(boolean wipe) {
        mChanges.put("wipe_on_wrong_pin", wipe);
    }

    public boolean shouldLockOnSIMChange() {
        return getBoolean("lock_on_sim_change", false);
    }

    public void setLockOnSIMChange(boolean lockOnSIMChange) {
        mChanges.put("lock_on_sim_change", lockOnSIMChange);
    }

    // On until turned off: screens behind the PIN ask for it once per session.
    public boolean shouldAskForPIN() {
        return getBoolean("ask_for_pin", true);
    }

    public void setPINPromptStatus(boolean askForPIN) {
        mChanges.put("ask_for_pin", askForPIN);
    }

    public boolean isSMSCommandsEnabled() {
        return getBoolean("sms_commands", false);
    }

    public void setSMSCommandsStatus(boolean enabled) {
        mChanges.put("sms_commands", enabled);
    }

    // The numbers whose SMS commands are accepted.
    public List<String> getTrustedNumbers() {
        String json = getString("trusted_numbers");
        // Stored as a JSON array, e.g. ["12345","67890"]. setTrustedNumbers(null) stores the JSON
        // text null, which parses back to null and becomes an empty list.
        List<String> numbers = json == null ? null
                : new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() {}.getType());
        // Each call builds a fresh list, so editing the returned list changes nothing until it is
        // passed to setTrustedNumbers.
        return numbers == null ? new ArrayList<String>() : numbers;
    }

    public void setTrustedNumbers(List<String> numbers) {
        mChanges.put("trusted_numbers", new Gson().toJson(numbers));
    }

    public boolean isTrustedNumbersAvailable() {
        // Parses the stored JSON on every call.
        return !getTrustedNumbers().isEmpty();
    }

    public boolean isLocationServiceEnable() {
        return getBoolean("location_service", false);
    }

    public void setLocationServiceEnable(boolean enable) {
        mChanges.put("location_service", enable);
    }
}
