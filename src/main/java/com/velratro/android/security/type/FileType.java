package com.velratro.android.security.type;

// What a scanned item or threat is: a plain file or an installed application.
public enum FileType {
    File, Application
}
