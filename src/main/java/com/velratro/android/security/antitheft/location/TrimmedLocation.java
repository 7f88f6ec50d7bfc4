package com.velratro.android.security.antitheft.location;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.velratro.android.security.util.BFUtils;

import java.io.Serializable;

/**
 * The parts of a location fix the tracker keeps. The last one is stored in a preference file.
 */
public class TrimmedLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String PREF_FILE = "TrackerLocation";
    private static final String PREF_KEY = "LastLocation";

    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    public TrimmedLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Metres.
    public float getAccuracy() {
        return accuracy;
    }

    // Milliseconds since the epoch.
    public long getTime() {
        return time;
    }

    // Stores this as the last known location.
    public void save(Context context) {
        BFUtils.saveInPrefStore(context, PREF_FILE, PREF_KEY, new Gson().toJson(this));
    }

    // The last stored location, or null.
    public static TrimmedLocation loadLast(Context context) {
        String json = BFUtils.loadFromPrefStore(context, PREF_FILE, PREF_KEY);
        return json == null ? null : new Gson().fromJson(json, TrimmedLocation.class);
    }
}
