package com.velratro.android.security.registration;

/**
 * Licence state, sent by the licence server in the SS header. The codes are shared with the
 * licence-server stand-in; any other code, and -1 for a missing header, reads as UNKNOWN.
 */
public enum SubscriptionStatus {
    UNKNOWN(-1),
    NOT_ACTIVATED(0),
    ACTIVATED(1);

    private final int code;

    SubscriptionStatus(int code) {
        this.code = code;
    }

    public static SubscriptionStatus fromInteger(int code) {
        for (SubscriptionStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
