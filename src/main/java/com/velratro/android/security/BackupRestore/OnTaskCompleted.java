package com.velratro.android.security.BackupRestore;

import org.json.JSONObject;

/**
 * Receives the parsed server reply of an ApiCall on the UI thread.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(JSONObject result);
}
