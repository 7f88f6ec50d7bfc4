package com.velratro.android.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.velratro.android.security.R;

/**
 * Target of the heads-up notification's "remind me later" button (BFUtils.showTimeSensitiveNotify).
 * The button sends its own text as the action; the notification, which is ongoing, is taken away.
 */
public class HeadsUpNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getString(R.string.remind_me_later).equals(intent.getAction())) {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("NotificationId", 0));
        }
    }
}
