package com.velratro.android.security.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;

/**
 * Daily reminder for an unregistered user: a notification that opens the registration chooser.
 * The class is both the scheduler and the alarm's receiver.
 */
public class PesterToRegister extends BroadcastReceiver {

    /** (Re)arms the daily alarm; the first reminder comes a day from now. */
    public static void schedule(Context context) {
        int flags = BFUtils.isAtleastM() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PesterToRegister.class), flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RegistrationStatus status = RegistrationStatus.load(context);
        if (status.isRegistered()) {
            return;
        }
        // A user whose trial has ended gets the trial text.
        int message = status.getSubscriptionType() == SubscriptionType.TRIAL
                ? R.string.pester_msg_for_trial : R.string.pester_msg_default;
        BFUtils.generateNotification(context, context.getString(message), RegistrationChooserActivity.class);
    }
}
