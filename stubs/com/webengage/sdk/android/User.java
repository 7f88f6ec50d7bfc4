// Stand-in for the WebEngage SDK's User: keeps in memory the login, e-mail, phone number and
// attributes it is given.
package com.webengage.sdk.android;

import java.util.HashMap;
import java.util.Map;

public class User {
    private String mCuid;
    private String mEmail;
    private String mPhoneNumber;
    private final Map<String, String> mAttributes = new HashMap<>();

    public synchronized void login(String cuid) {
        mCuid = cuid;
    }

    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * Takes only String values here, while the WebEngage SDK also has overloads for numbers,
     * booleans, dates and other types.
     */
    public synchronized void setAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    public synchronized String getCuid() {
        return mCuid;
    }

    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized String getPhoneNumber() {
        return mPhoneNumber;
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(mAttributes);
    }
}
