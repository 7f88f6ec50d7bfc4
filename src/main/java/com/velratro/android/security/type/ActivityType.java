package com.velratro.android.security.type;

// Kind of entry in the activity log.
public enum ActivityType {
    LocationRequested, ScheduledScan, DemandScan, QuickScanOnUpdate
}
