package com.velratro.android.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.android.security.malware_protection.ScheduledScanConfig;
import com.velratro.android.security.util.BFUtils;

/**
 * Registered by AppInstallService for PACKAGE_ADDED: asks for a scan of the installed package
 * while malware protection is on.
 */
public class AppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && ScheduledScanConfig.getInstance(context).isMalwareProtectionEnabled()) {
            BFUtils.sendAppScanRequest(context, intent.getData().getSchemeSpecificPart());
        }
    }
}
