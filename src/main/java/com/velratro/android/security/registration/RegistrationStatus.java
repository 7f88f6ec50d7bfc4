/*
 * Holds the product licence and persists it as one JSON string under a single preference key: load
 * parses it with Gson and save writes the whole object back. Gson writes every field except the
 * transient build id, which load fills from resources after parsing. A status made with new
 * instead of load therefore has a null build id. Registered and premium state are not stored:
 * BFUtils works them out on each call from the type, expiry and subscription state, so setters and
 * deActivate change those answers at once but persist only after save.
 */
package com.velratro.android.security.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;

/**
 * The stored product licence, kept as JSON in a preference file. Dates are in milliseconds.
 */
public class RegistrationStatus {

    /**
     * Changing either constant makes load find nothing already stored and report an unregistered
     * licence.
     */
    private static final String PREF_FILE = "RegistrationStatus";
    private static final String PREF_KEY = "Status";

    /**
     * Gson uses these field names as the JSON keys, so renaming a field drops its stored value on
     * the next load.
     */
    private String email;
    private String password;
    private String key;
    /**
     * These defaults hold for a new status. Gson builds the object through the no-argument
     * constructor, so they also hold for any key that is absent from the stored JSON.
     */
    private int status = -1;
    private RegStatus regStatus = RegStatus.UnKnowStatus;
    private SubscriptionType subscriptionType = SubscriptionType.UNKNOWN;
    private SubscriptionStatus subscriptionStatus = SubscriptionStatus.UNKNOWN;
    private long installed_On;
    private long activated_On;
    private long expires_On;
    private int aar;
    private int weLicenceEventSent;
    private String mSerialNoRefId;
    // The build this app is, from R.string.build_id; not stored.
    private transient String k7BuildId;

    /**
     * Never returns null: with nothing stored it returns an unregistered status.
     */
    public static RegistrationStatus load(Context context) {
        String json = BFUtils.loadFromPrefStore(context, PREF_FILE, PREF_KEY);
        // Gson returns null for empty input, so the null check below covers both that case and the
        // case where nothing is stored.
        RegistrationStatus status = json == null ? null : new Gson().fromJson(json, RegistrationStatus.class);
        if (status == null) {
            status = new RegistrationStatus();
        }
        // This is set on every path after parsing, because transient fields are neither written by
        // save nor read back.
        status.k7BuildId = context.getString(R.string.build_id);
        return status;
    }

    public void save(Context context) {
        // Each save replaces the stored string. Under Gson's default settings, null fields are
        // left out of the JSON and so read back as null.
        BFUtils.saveInPrefStore(context, PREF_FILE, PREF_KEY, new Gson().toJson(this));
    }

    public boolean isRegistered() {
        // The result is worked out on every call and never cached, so a change to the expiry date
        // shows up in the next call.
        return BFUtils.isRegistredConditionCheck(subscriptionType, expires_On, subscriptionStatus);
    }

    public boolean isPremiumActivated() {
        return BFUtils.isPremiumActivatedConditionCheck(subscriptionType, expires_On, subscriptionStatus);
    }

    /** Marks the licence not activated, so isRegistered and isPremiumActivated turn false. */
    public void deActivate() {
        // This changes only the object in memory; a later load undoes it unless save is called
        // first.
        subscriptionStatus = SubscriptionStatus.NOT_ACTIVATED;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RegStatus getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(RegStatus regStatus) {
        this.regStatus = regStatus;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public long getInstalled_On() {
        return installed_On;
    }

    public void setInstalled_On(long installed_On) {
        this.installed_On = installed_On;
    }

    public long getActivated_On() {
        return activated_On;
    }

    public void setActivated_On(long activated_On) {
        this.activated_On = activated_On;
    }

    public long getExpires_On() {
        return expires_On;
    }

    public void setExpires_On(long expires_On) {
        this.expires_On = expires_On;
    }

    public void setAar(int aar) {
        this.aar = aar;
    }

    public String getK7BuildId() {
        return k7BuildId;
    }

    public int getWeLicenceEventSent() {
        return weLicenceEventSent;
    }

    public void setWeLicenceEventSent(int weLicenceEventSent) {
        this.weLicenceEventSent = weLicenceEventSent;
    }

    public String getmSerialNoRefId() {
        return mSerialNoRefId;
    }
}
