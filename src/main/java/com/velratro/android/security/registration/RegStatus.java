package com.velratro.android.security.registration;

/**
 * Result of a licence request, sent by the licence server in the RegStatus header. The integer
 * codes are shared with the licence-server stand-in; any other code, and -1 for a missing header,
 * reads as UnKnowStatus.
 */
public enum RegStatus {
    UnKnowStatus(-1),
    SuccessOnFirstTime(1),
    SuccessOnMultiple(2),
    LicenseExpired(3),
    LicenseExceededForSingleUser(4),
    LicenseExceededForMultiUser(5),
    MultipleSerialNumbers(6);

    private final int code;

    RegStatus(int code) {
        this.code = code;
    }

    public static RegStatus fromInteger(int code) {
        for (RegStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UnKnowStatus;
    }
}
