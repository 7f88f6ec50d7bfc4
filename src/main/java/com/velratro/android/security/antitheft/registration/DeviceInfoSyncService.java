/*
 * Re-sends device data to the tracker server every hour once the anti-theft config reports
 * Registered. start schedules a repeating RTC_WAKEUP alarm that fires immediately and then hourly,
 * starting this service through a PendingIntent; stop cancels it. Each start runs a worker thread
 * that signs in with the stored email and password and, on LoginSuccess, posts device_data with
 * the session cookie. A DeviceRegistrationSuccess reply marks registration complete, stores the
 * device id and cancels the alarm. isRunning lets a start arriving while a worker is active skip
 * creating another.
 */
package com.velratro.android.security.antitheft.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.gson.Gson;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.User;
import com.velratro.android.security.antitheft.comm.APIResponse;
import com.velratro.android.security.antitheft.comm.APIResponseStatus;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceInfoSyncService extends Service {
    private static final String LOG_TAG = "DeviceInfoSyncService";
    private static final String REGISTER_DEVICE_PATH = "/devices/new/";
    private AntiTheftConfig config;
    /**
     * Set on the main thread in onStartCommand and cleared by the worker after stopSelf.
     */
    private boolean isRunning = false;

    public static void start(Context c){
        AntiTheftConfig config = AntiTheftConfig.load(c);
        // Only the Registered status schedules the alarm; once sendDeviceInfo saves
        // RegistrationComplete, later calls do nothing.
        if(config != null && config.getRegistrationStatus() == RegistrationStatus.Registered) {
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The first trigger is the current time, so a sync runs right away and then about
            // every hour.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    AlarmManager.INTERVAL_HOUR, getRecurringSyncIntent(c));
        }
    }

    public static void stop(Context c){
        AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches alarms by an equal Intent, so the PendingIntent rebuilt here
        // finds the one that start scheduled.
        alarmManager.cancel(getRecurringSyncIntent(c));
    }

    private static PendingIntent getRecurringSyncIntent(Context c){
        Intent recurringIntent = new Intent(c, DeviceInfoSyncService.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent; FLAG_IMMUTABLE
        // is added from Android M onward.
        int Flag = BFUtils.isAtleastM() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getService(c, 0, recurringIntent, Flag);
    }

    @Override
    public void onCreate() {
        // Loaded once per instance; the saved email and password are what the worker signs in
        // with.
        config = AntiTheftConfig.load(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a worker is running returns without doing anything; the alarm
        // triggers the service again an hour later.
        if(!isRunning) {
            isRunning = true;
            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    User u = User.getInstance();
                    // These credentials are the ones AntiTheftRegistrationService copied into the
                    // config on successful registration.
                    APIResponse loginResponse = u.signIn(config.getEmail(),
                            config.getPassword());

                    // Any status other than LoginSuccess skips the upload for this cycle.
                    if (loginResponse.getStatus() == APIResponseStatus.LoginSuccess) {
                        sendDeviceInfo(u.getCookie());
                    }
                    // The service stops after every cycle, whatever the outcome; the alarm brings
                    // it back.
                    stopSelf();
                    isRunning = false;
                }
            });
            workerThread.start();
        }
        return START_STICKY;
    }

    private void sendDeviceInfo(String cookie){
        Gson gson = new Gson();
        String url = K7Application.TRACKER_SERVER_URL + REGISTER_DEVICE_PATH;

        HashMap<String, Object> params = new HashMap<>();
        params.put("device_data", getDeviceData());

        // Posted with the cookie from the sign-in, and with device_data only, unlike the
        // registration request.
        HTTPManager.Response postResponse = HTTPManager.getInstance().post(url, gson.toJson(params), cookie);
        try {
            APIResponse response = gson.fromJson(postResponse.getResponseBody(), APIResponse.class);
            switch (response.getStatus()) {
                case DeviceRegistrationSuccess:
                    // Success saves the new status and device id, then cancels the alarm so the
                    // hourly sync stops.
                    config.setRegistrationStatus(RegistrationStatus.RegistrationComplete);
                    config.setDeviceId(response.getDeviceid());
                    config.save(this);
                    stop(this);
                    break;
                default:
                    // On failure the status stays Registered and the alarm keeps running, so the
                    // upload is tried again the next hour.
                    BFUtilCommon.k7Log("Error", LOG_TAG, "Device Registration Failed : "+response.getMessage(), true);
                    break;
            }
        }catch (Exception e){
            // Ignored; the sync is retried on the next alarm
        }
    }

    /*
     * Device information methods
     */

    private HashMap<String, Object> getDeviceData(){
        // A smaller payload than the registration service's: no push id, PIN or phone number, and
        // UID is a fixed literal rather than ANDROID_ID.
        HashMap<String, Object> deviceData = new HashMap<>();

        deviceData.put("DeviceInfo", getDeviceInfo());
        deviceData.put("HardwareInfo", getHardwareInfo());
        deviceData.put("AvailApps", getAvailableApps());
        deviceData.put("NetworkInfo", getNetworkInfo());
        deviceData.put("StorageInfo", getStorageInfo());
        deviceData.put("UID", "234232ewsdfsdffs");

        return deviceData;
    }

    private Object[] getStorageInfo(){
        List<HashMap<String, String>> storageInfo = new ArrayList<>();
        HashMap<String, String> storage = new HashMap<>();
        storage.put("Model", "");
        storage.put("Device Name", "");
        storage.put("Vendor", "");
        storage.put("Size", "");
        storage.put("Device Type", "");
        storageInfo.add(storage);
        return storageInfo.toArray();
    }

    private Object[] getNetworkInfo(){
        List<HashMap<String, String>> networkInfo = new ArrayList<>();
        HashMap<String, String> network = new HashMap<>();
        network.put("Interface Name", "");
        // The MAC address is left empty here, while the registration service fills it in.
        network.put("MAC Address", "");
        network.put("Vendor", "");
        networkInfo.add(network);
        return networkInfo.toArray();
    }

    private HashMap<String, Object> getAvailableApps(){
        HashMap<String, Object> availApps = new HashMap<>();
        availApps.put("BrowserApps", new String[]{});
        availApps.put("EmailApps", new String[]{});
        return availApps;
    }

    private HashMap<String, String> getDeviceInfo(){
        HashMap<String, String> deviceInfo = new HashMap<>();
        // Reports Build.PRODUCT and a bare "Android", unlike the manufacturer-and-model name and
        // the version string used at registration.
        deviceInfo.put("Device Name", Build.PRODUCT);
        deviceInfo.put("Operating System", "Android");
        deviceInfo.put("Architecture", Build.CPU_ABI);
        deviceInfo.put("Type", "mobile");
        return deviceInfo;
    }

    private HashMap<String, Object> getHardwareInfo(){
        HashMap<String, Object> hardwareInfo = new HashMap<>();
        hardwareInfo.put("Motherboard", getMotherboardInfo());
        hardwareInfo.put("CPU", getCpuInfo());
        hardwareInfo.put("Firmware", getFirmwareInfo());
        hardwareInfo.put("RAM", getRamInfo());
        return hardwareInfo;
    }

    private HashMap<String, String> getMotherboardInfo(){
        HashMap<String, String> mobInfo = new HashMap<>();
        mobInfo.put("Vendor", Build.BOARD);
        mobInfo.put("Product", "");
        mobInfo.put("Version", "");
        mobInfo.put("Serial Number", "");
        return mobInfo;
    }

    private HashMap<String, String> getCpuInfo(){
        HashMap<String, String> cpuInfo = new HashMap<>();
        cpuInfo.put("Speed", "");
        cpuInfo.put("Model", Build.CPU_ABI);
        cpuInfo.put("Number of Cores", "");
        return cpuInfo;
    }

    private HashMap<String, String> getFirmwareInfo(){
        HashMap<String, String> firmwareInfo = new HashMap<>();
        firmwareInfo.put("Vendor", "");
        firmwareInfo.put("Version", "");
        firmwareInfo.put("Release", "");
        firmwareInfo.put("ROM Size", "");
        return firmwareInfo;
    }

    private HashMap<String, String> getRamInfo(){
        HashMap<String, String> ramInfo = new HashMap<>();
        // RAM size is sent as an empty string; no memory query is made here.
        ramInfo.put("Size", "");
        return ramInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
