package com.velratro.android.security.type;

// Kind of request sent to the scan engine.
public enum ScanType {
    ScheduledScan, DemandScan, QuickScanOnUpdate, StopScanning, ScanApp, ScanFile, ScanSMS
}
