package com.velratro.android.security.antitheft;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velratro.android.security.util.BFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIMs the owner trusts, kept as JSON in a preference file. With lock on SIM change on, any
 * other SIM locks the device.
 */
public class TrustedSIMConfig {
    private static final String PREF_FILE = "TrustedSIMConfig";
    private static final String PREF_KEY = "config";

    private ArrayList<SIMInfo> trustedSIMs = new ArrayList<SIMInfo>();
    private transient Context mContext;

    /**
     * A SIM, known by its serial number.
     */
    public static class SIMInfo {
        private String serialNumber;

        public SIMInfo(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SIMInfo && TextUtils.equals(serialNumber, ((SIMInfo) o).serialNumber);
        }

        @Override
        public int hashCode() {
            return serialNumber == null ? 0 : serialNumber.hashCode();
        }
    }

    public static TrustedSIMConfig load(Context context) {
        String json = BFUtils.loadFromPrefStore(context, PREF_FILE, PREF_KEY);
        TrustedSIMConfig config = json == null ? null : new Gson().fromJson(json, TrustedSIMConfig.class);
        if (config == null) {
            config = new TrustedSIMConfig();
        }
        config.mContext = context.getApplicationContext();
        return config;
    }

    public void save(Context context) {
        BFUtils.saveInPrefStore(context, PREF_FILE, PREF_KEY, new Gson().toJson(this));
    }

    /**
     * The SIM in the phone, or null when there is none or it cannot be read (no READ_PHONE_STATE).
     * Its serial number is what K7Tasks.readSIMInfo sends with SIM_CHANGED: the subscription id
     * from API 22 on (the second slot before the first), the SIM serial number before.
     */
    public SIMInfo getCurrentSIM() {
        try {
            if (BFUtils.isAtleastL()) {
                SubscriptionManager manager = (SubscriptionManager) mContext
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo info = manager.getActiveSubscriptionInfoForSimSlotIndex(1);
                if (info == null) {
                    info = manager.getActiveSubscriptionInfoForSimSlotIndex(0);
                }
                return info == null ? null : new SIMInfo(String.valueOf(info.getSubscriptionId()));
            }
            String serial = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSimSerialNumber();
            return TextUtils.isEmpty(serial) ? null : new SIMInfo(serial);
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean contains(SIMInfo sim) {
        return trustedSIMs.contains(sim);
    }

    public void addToTrustedSIMs(SIMInfo sim) {
        trustedSIMs.add(sim);
    }

    public List<SIMInfo> getTrustedSIMs() {
        return trustedSIMs;
    }
}
