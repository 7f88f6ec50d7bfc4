package com.velratro.android.security.antitheft.lock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.util.BFUtils;

/**
 * Locks the device: the lock is recorded in AntiTheftConfig and LockScreenActivity is shown,
 * which keeps coming back until the right PIN is entered. The lock outlives restarts.
 */
public class ScreenLockService extends Service {
    private static final int NOTIFICATION_ID = 1048;
    private static final String ACTION_CLOSE_LOCK_SCREEN = "com.velratro.android.security.CLOSE_LOCK_SCREEN";

    public static void start(Context context) {
        AntiTheftConfig config = AntiTheftConfig.load(context);
        config.setDeviceLocked(true);
        config.save(context);
        ContextCompat.startForegroundService(context, new Intent(context, ScreenLockService.class));
    }

    /**
     * The right PIN was entered. The unlock is saved before this returns, since the lock screen
     * finishes right after and would otherwise bring itself back.
     */
    public static void stoppedByPIN(Context context) {
        AntiTheftConfig config = AntiTheftConfig.load(context);
        config.setDeviceLocked(false);
        config.save(context);
        Intent close = new Intent(ACTION_CLOSE_LOCK_SCREEN);
        close.setPackage(context.getPackageName());
        context.sendBroadcast(close);
        context.stopService(new Intent(context, ScreenLockService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                BFUtils.displayNotification(this, getString(R.string.channel_title_lock), getString(R.string.your_device_is_locked)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (!AntiTheftConfig.load(this).isDeviceLocked()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // With admin rights the screen is also turned off and the keyguard locked.
        if (BFUtils.isAppDeviceAdmin(this)) {
            ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        }
        Intent lockScreen = new Intent(this, LockScreenActivity.class);
        lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(lockScreen);
        return START_STICKY;
    }
}
