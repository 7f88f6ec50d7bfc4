package com.velratro.android.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TrustedSIMConfig;
import com.velratro.android.security.antitheft.lock.ScreenLockService;
import com.velratro.android.security.antitheft.tracker.TrackerService;

/**
 * Locks the device when anti-theft is on and:
 * - "com.k7.android.SIM_CHANGED" (from K7Tasks.readSIMInfo, registered there at run time) names
 *   a SIM that is not trusted, with lock on SIM change on;
 * - the device has restarted (BOOT_COMPLETED, from the manifest), with lock on restart on.
 * A device locked before the restart stays locked. After a restart the tracker starts again,
 * which reads the SIM.
 */
public class SIMInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AntiTheftConfig config = AntiTheftConfig.load(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (config.isDeviceLocked() || (config.isEnabled() && config.shouldLockOnRestart())) {
                ScreenLockService.start(context);
            }
            if (config.isEnabled()) {
                TrackerService.start(context);
            }
        } else if ("com.k7.android.SIM_CHANGED".equals(intent.getAction())) {
            String serialNo = intent.getStringExtra("serial_no");
            // No serial number: no SIM, or it could not be read.
            if (config.isEnabled() && config.shouldLockOnSIMChange() && !TextUtils.isEmpty(serialNo)
                    && !TrustedSIMConfig.load(context).contains(new TrustedSIMConfig.SIMInfo(serialNo))) {
                ScreenLockService.start(context);
            }
        }
    }
}
