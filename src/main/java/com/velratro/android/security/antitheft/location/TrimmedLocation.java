/*
 * Copies the coordinates, accuracy and fix time out of an Android Location when it is constructed,
 * so they can be kept as a plain Serializable value; the getters only return those copies.
 */
package com.velratro.android.security.antitheft.location;

import android.location.Location;

import java.io.Serializable;

/**
 * The parts of a location fix the tracker keeps.
 */
public class TrimmedLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    /**
     * Reads the four values once, so later changes to the passed Location do not show here.
     */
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
}
