package com.velratro.android.security.privacy;

/**
 * How calls (or SMS) are filtered: block the numbers on the block list, allow only the numbers on
 * the allow list, allow only contacts, or no filtering.
 */
public enum PrivacyMode {
    BlackList, WhiteList, ContactOnly, Disabled
}
