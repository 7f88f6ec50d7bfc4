/*
 * Forwards single Android platform calls through static methods: notification channel creation,
 * runtime permission requests and rationale checks, receiver registration with flags, foreground
 * service starts, call screening responses and network stats buckets. Most of them take the
 * concrete activity or service as their first argument. Every method carries @DoNotInline, so each
 * newer-API call stays in its own method and the code shrinker does not inline it into the caller.
 * No method checks the SDK level, so each caller must guard its call with a version check, as
 * BFUtils does with isAtleastO before createChannel. The class holds no state, so calls can come
 * in any order.
 */
package com.velratro.android.security.util;

import android.app.NotificationChannel;
import android.app.usage.NetworkStats;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;

import com.velratro.android.security.BackupRestore.BackupRestoreActivity;
import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.antitheft.TheftProtectionMoreSettingsActivity;
import com.velratro.android.security.antitheft.registration.RegisterUserActivity;
import com.velratro.android.security.malware_protection.scan.ScanNowActivity;
import com.velratro.android.security.malware_protection.update.MalwareUpdateActivity;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.privacy.PrivacyListActivity;
import com.velratro.android.security.registration.ProductAutoRegistrationActivity;
import com.velratro.android.security.registration.ProductRegistrationActivity;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.service.AppInstallService;
import com.velratro.android.security.service.K7CallScreeningService;
import com.velratro.android.security.wifi_protection.WifiWhiteListActivity;

/**
 * Only static forwarders and no fields, so nothing here is shared between callers or threads.
 */
public final class ApiHelper {

    /**
     * The channel comes back unregistered. The caller configures lights and vibration, then passes
     * it to NotificationManager.createNotificationChannel. Notifications posted with this channel
     * id show only after that registration.
     */
    @DoNotInline
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    @DoNotInline
    public static void prepareChannelApi() {
    }

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult with this same
     * requestCode. Callers need distinct codes per request to tell the results apart.
     */
    @DoNotInline
    public static void requestPermissions(final WifiWhiteListActivity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * The platform returns false both before the first request and after the user has refused with
     * "don't ask again". A false result alone cannot tell those two cases apart.
     */
    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final ProductRegistrationActivity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @DoNotInline
    public static void requestPermissions(PrivacyListActivity activity, String[] permission, int requestCode) {
        activity.requestPermissions(permission, requestCode);
    }
    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(PrivacyListActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }


    /**
     * Returns the current sticky broadcast when the filter matches one, otherwise null. The flags
     * value is passed through unchanged.
     */
    @DoNotInline
    public static Intent registerReceiver(final AppInstallService service, final BroadcastReceiver receiver,
                                          final IntentFilter intentFilter, final int flags) {

        return service.registerReceiver(receiver, intentFilter, flags);
    }

    /**
     * The started service must call startForeground soon after it starts, or the system stops it.
     * The returned ComponentName is null when no matching service exists.
     */
    @DoNotInline
    public static ComponentName startForegroundService(final ProductAutoRegistrationActivity activity, final Intent intent) {
        return activity.startForegroundService(intent);
    }

    @DoNotInline
    public static ComponentName startForegroundService(final RegistrationChooserActivity activity, final Intent intent) {
        return activity.startForegroundService(intent);
    }

    @DoNotInline
    public static Intent registerReceiver(final RegisterUserActivity activity, final BroadcastReceiver receiver,
                                   final IntentFilter intentFilter, final int flags) {

        return activity.registerReceiver(receiver, intentFilter, flags);
    }

    @DoNotInline
    public static ComponentName startForegroundService(final MalwareUpdateActivity activity, final Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * Same forwarding as the other startForegroundService overloads, here for the user
     * registration screen.
     */
    @DoNotInline
    public static ComponentName startForegroundService(final RegisterUserActivity activity, final Intent intent) {
            return activity.startForegroundService(intent);
        }

    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final BackupRestoreActivity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @DoNotInline
    public static void requestPermissions(final BackupRestoreActivity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    @DoNotInline
    public static void requestPermissions(final PermissionSliderActivity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final PermissionSliderActivity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @DoNotInline
    public static void requestPermissions(final ScanNowActivity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final ScanNowActivity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The application context stays valid after this service is destroyed, so work that outlives
     * one screening call should use it.
     */
    @DoNotInline
    public static Context applicationContext(final K7CallScreeningService service){
        return service.getApplicationContext();
    }

    /**
     * Each call returns a fresh builder. The caller sets the response options and calls build()
     * before passing the result to respondToCall.
     */
    @DoNotInline
    public static CallScreeningService.CallResponse.Builder newCallResponseBuilder(){
        return new CallScreeningService.CallResponse.Builder();
    }

    /**
     * callDetails must be the object the service received for the call being screened, and the
     * response goes to the system for that call.
     */
    @DoNotInline
    public static void respondToCall(@NonNull K7CallScreeningService service, @NonNull Call.Details callDetails,
                                          CallScreeningService.CallResponse response){
        service.respondToCall(callDetails, response);
    }

    @DoNotInline
    public static void requestPermissions(final TheftProtectionMoreSettingsActivity activity,
                                          final String[] permissions, final int requestCode){
        activity.requestPermissions(permissions, requestCode);
    }

    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final TheftProtectionMoreSettingsActivity activity,
                                                                  final String permission){
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @DoNotInline
    public static boolean shouldShowRequestPermissionRationale(final DashboardActivity activity,
                                                                  final String permission){
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The bucket starts empty. NetworkStats.getNextBucket fills it in place, so one instance can
     * be reused while walking all buckets.
     */
    @DoNotInline
    public static NetworkStats.Bucket newNetworkStatsBucket() {
        return new NetworkStats.Bucket();
    }
}
