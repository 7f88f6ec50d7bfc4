package com.velratro.android.security.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.android.security.util.K7Tasks;

/**
 * The one-shot telemetry alarm set by K7Tasks.scheduleTelemetryIT: sends what is pending and sets
 * the next alarm.
 */
public class TelemetryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        K7Tasks.callTelemetryIntendService(context, "Scheduled", false);
        K7Tasks.scheduleTelemetryIT(context);
    }
}
