package com.velratro.android.security.registration;

/**
 * Licence type, sent as ST in both directions. The codes are shared with the licence-server
 * stand-in (the free-trial form sends ST=2); any other code, and -1 for a missing header, reads
 * as UNKNOWN.
 */
public enum SubscriptionType {
    UNKNOWN(-1),
    PAID(1),
    TRIAL(2),
    AFFILIATE(3);

    private final int code;

    SubscriptionType(int code) {
        this.code = code;
    }

    public int toInteger() {
        return code;
    }

    public static SubscriptionType fromInteger(int code) {
        for (SubscriptionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
