package com.velratro.android.security.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.velratro.android.security.util.K7Tasks;

/**
 * Starts the anti-theft location updates for a screen. Without the location grant it asks for it
 * through the activity, whose onRequestPermissionsResult gets request code 101.
 */
public class LocationFetch {
    private static final int PERMISSION_REQ_CODE = 101;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Context mContext;
    private final Activity mActivity;

    public LocationFetch(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public void startLocationUpdate() {
        if (K7Tasks.checkRequiredPermission(mContext, PERMISSIONS) == PackageManager.PERMISSION_GRANTED) {
            K7Tasks.setupLocationUpdates(mContext);
        } else {
            ActivityCompat.requestPermissions(mActivity, PERMISSIONS, PERMISSION_REQ_CODE);
        }
    }
}
