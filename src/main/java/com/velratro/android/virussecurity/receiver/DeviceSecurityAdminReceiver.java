package com.velratro.android.virussecurity.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.android.security.antitheft.AntiTheftConfig;

/**
 * The app's device admin (policies in res/xml/device_admin_capabilities.xml: lock and wipe).
 * Gaining and losing admin rights is recorded for AntiTheftConfig.isAdminRights().
 */
public class DeviceSecurityAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        setAdminRights(context, true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        setAdminRights(context, false);
    }

    private static void setAdminRights(Context context, boolean adminRights) {
        AntiTheftConfig config = AntiTheftConfig.load(context);
        config.setAdminRights(adminRights);
        config.save(context);
    }
}
