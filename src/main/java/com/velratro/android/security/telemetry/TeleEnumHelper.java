package com.velratro.android.security.telemetry;

/**
 * Telemetry event types and event statuses.
 */
public enum TeleEnumHelper {
    OnDemandScan,
    RealTimeURLSCan,
    ScanInprogressStatus,
    ScanCompleteStatus;

    /**
     * The code stored in the telemetry database and sent to the server.
     */
    public int toPosition() {
        return ordinal();
    }
}
