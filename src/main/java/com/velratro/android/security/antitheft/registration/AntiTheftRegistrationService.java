/*
 * Registers the device for the anti-theft feature by posting user details and collected device
 * data as JSON to the tracker server's device-registration endpoint. onStartCommand starts a
 * worker thread that claims alreadyRunning and skips all work once the config reports
 * RegistrationComplete. If no push registration id is stored, it broadcasts a failure; otherwise
 * registerDevice posts, then retries by calling itself until numAttempts exceeds MAX_ATTEMPTS.
 * Success saves the credentials, device id and status to AntiTheftConfig and broadcasts
 * completion. Running out of attempts, or any exception, disables the config and broadcasts
 * failure. The get*Info helpers build the nested maps that Gson turns into the "userInfo" and
 * "device_data" objects.
 */
package com.velratro.android.security.antitheft.registration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.comm.APIResponse;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.setup_wizard.LoginActivity;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AntiTheftRegistrationService extends Service {

    public static final String FORGOT_PW_PATH = "/user/forgot/step1/";
    /**
     * FORGOT_PIN_PATH and UPDATE_DEVICE_DATA already include TRACKER_SERVER_URL, while the other
     * path constants are relative; REGISTER_DEVICE_PATH is joined to the server URL in
     * registerDevice.
     */
    public static final String FORGOT_PIN_PATH = K7Application.TRACKER_SERVER_URL+"/devices/forgotPIN/";
    public static final String CHANGE_PW_PATH = "/user/updateprofile/";
    public static final String UPDATE_DEVICE_DATA = K7Application.TRACKER_SERVER_URL+"/devices/updatedevicedata/";
    public static final String SIGNIN_PATH = "/user/login/";
    private static final String REGISTER_DEVICE_PATH = "/devices/new/";
    public static final String EXTRA_KEY_USERNAME = "username";
    public static final String EXTRA_KEY_EMAIL = "email";
    public static final String EXTRA_KEY_PASSWORD = "password";
    /**
     * Compared with ">" after the counter has been incremented, so a failing server gets up to
     * MAX_ATTEMPTS + 1 posts (six) per run.
     */
    private static final int MAX_ATTEMPTS = 5;

    public static final String EXTRA_KEY_REGISTER_USER = "register_user";

    private static final String LOG_TAG = "DeviceRegistration";

    /**
     * Set to the service itself in onCreate, so the worker thread and the info helpers use one
     * Context.
     */
    private Context context;
    /**
     * Loaded once per service instance in onCreate; the worker thread reads the registration
     * status from it, and registerDevice writes and saves it.
     */
    private AntiTheftConfig config;
    /**
     * alreadyRunning is claimed atomically, so one worker thread that onStartCommand spawns runs at
     * a time; numAttempts is reset at the start of that run and used only by it.
     */
    private final AtomicBoolean alreadyRunning = new AtomicBoolean(false);
    private int numAttempts;

    @Override
    public void onCreate() {
        context = this;
        // Must run before onStartCommand's worker reads config, which the service lifecycle
        // guarantees because onCreate precedes every onStartCommand.
        config = AntiTheftConfig.load(this);
    }

    /*
     * Start the service
     */
    public static void start(Context c){
        // The service is only started, never bound; the work begins in onStartCommand.
        c.startService(new Intent(c, AntiTheftRegistrationService.class));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start request creates a thread, and the network post must stay off the main
        // thread; only the thread that wins alreadyRunning does any work.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If a run is already in progress, this thread does nothing; that run stops the
                // service when it ends.
                if(alreadyRunning.compareAndSet(false, true)) {
                    numAttempts = 0;

                    // Read before the status check and used only to decide whether a registration
                    // attempt is possible; getDeviceData reads it again for the payload.
                    String mPushId = BFUtilCommon.getRegistrationId(context);
                    Log.v(LOG_TAG, "push token" + mPushId);
                    if(config.getRegistrationStatus() != RegistrationStatus.RegistrationComplete) {
                        // A null or empty push id ends the run without any request, with its own
                        // FCM-specific failure broadcast so receivers can tell it apart from a
                        // server failure.
                        if (mPushId == null || mPushId.equals("")) {
                            Intent failedIntent = new Intent("com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED_FCM");
                            // Restricting the broadcast to this package keeps it from reaching
                            // other apps' receivers.
                            failedIntent.setPackage(context.getPackageName());
                            sendBroadcast(failedIntent);
                        } else {
                            registerDevice();
                        }
                    }

                    // The flag is cleared before stopSelf, so a start that arrives afterwards can
                    // begin a new run with numAttempts reset to 0.
                    alreadyRunning.set(false);
                    stopSelf();
                }
            }
        });

        workerThread.start();
        // START_STICKY lets the system recreate the service after it is killed; the worker ignores
        // the intent, so a null intent on restart is harmless.
        return START_STICKY;
    }

    /*
     * Device registration flow. This method is called recursively only if fail limit was not reached.
     */
    private void registerDevice(){
        // Logged before the increment, so the first attempt logs 0.
        Log.v(LOG_TAG, "Registering anti-theft... Attempt "+numAttempts);

        // Increment number of attempts
        numAttempts++;

        // This is the fully qualified class from the registration package, not this package's
        // RegistrationStatus used with config; it supplies the email and password that are saved
        // on success.
        com.velratro.android.security.registration.RegistrationStatus registrationStatus =
                com.velratro.android.security.registration.RegistrationStatus.load(context);

        Gson gson = new Gson();
        String url = K7Application.TRACKER_SERVER_URL+REGISTER_DEVICE_PATH;

        Log.v(LOG_TAG, "URL: "+url);

        // Request body shape: {"userInfo": {...}, "device_data": {...}}, which Gson serializes
        // with the nested maps and arrays from the helpers below.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userInfo", getUserInfo());
        params.put("device_data", getDeviceData());

        // Posted without a session cookie, unlike DeviceInfoSyncService, which signs in first.
        HTTPManager.Response postResponse = HTTPManager.getInstance().post(url, gson.toJson(params));

        try {
            // An unparsable body makes fromJson throw, and an empty body yields null, which then
            // fails at getStatus; both cases land in the catch block below.
            APIResponse response = gson.fromJson(postResponse.getResponseBody(), APIResponse.class);
            Log.v(LOG_TAG, "APIResponse: " + gson.toJson(response));

            switch (response.getStatus()) {
                case DeviceRegistrationSuccess:
                    Log.v(LOG_TAG, "Device Registration Success.!");
                    // Save details related to Anti-theft
                    config.setEmail(registrationStatus.getEmail());
                    config.setPassword(registrationStatus.getPassword());
                    config.setRegistrationStatus(RegistrationStatus.RegistrationComplete);
                    config.setDeviceId(response.getDeviceid());
                    config.setLocationServiceEnable(true);
                    // Persists all of the settings above together; the worker checks this status
                    // on its next run and skips registration.
                    config.save(this);

                    Intent successIntent = new Intent("com.velratro.android.security.ANTI_THEFT_REGISTRATION_COMPLETE");
                    successIntent.setPackage(context.getPackageName());
                    sendBroadcast(successIntent);

                    stopSelf();
                    break;
                default:
                    Log.e(LOG_TAG,"Device Registration Failed : "+response.getMessage());
                    // Trace: attempts 1 to 5 fail with 1..5 > 5 false and recurse; attempt 6 gives
                    // 6 > 5, so the feature is disabled and the failure is broadcast.
                    if(numAttempts > MAX_ATTEMPTS){
                        config.setEnabled(false);
                        config.save(context);

                        Intent failedIntent = new Intent("com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED");
                        failedIntent.setPackage(context.getPackageName());
                        sendBroadcast(failedIntent);

                        stopSelf();
                    }
                    else{
                        // Each retry runs at once on the same worker thread, one stack frame
                        // deeper, bounded by the attempt limit above.
                        registerDevice();
                    }
                    break;
            }
        }catch (Exception e){
            // Any exception, in any attempt, ends the whole run with no further retries and
            // disables the feature just as exhausted retries do.
            config.setEnabled(false);
            config.save(context);
            Log.d(LOG_TAG, "Exception in anti-theft registration. " + e.getMessage());

            Intent failedIntent = new Intent("com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED");
            failedIntent.setPackage(context.getPackageName());
            sendBroadcast(failedIntent);

            stopSelf();
        }
    }

    /*
     * Device information methods
     */

    private HashMap<String, Object> getUserInfo(){
        com.velratro.android.security.registration.RegistrationStatus registrationStatus =
                com.velratro.android.security.registration.RegistrationStatus.load(context);
        com.velratro.android.security.registration.RegistrationStatus keyStatus =
                com.velratro.android.security.registration.RegistrationStatus.load(context);

        HashMap<String, Object> userInfoParam = new HashMap<>();

        // The user fields are read from three sources: the build id resource, the system settings,
        // and the stored registration status.
        userInfoParam.put("Id", getResources().getString(R.string.build_id));
        userInfoParam.put("SysId", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        userInfoParam.put("InsId", BFUtils.getInstallationId(context));
        userInfoParam.put("OSVer", Build.VERSION.RELEASE);

        // Integer division by 1000L drops the last three digits of the stored install value, e.g.
        // 1700000123456 becomes 1700000123.
        userInfoParam.put("D1", registrationStatus.getInstalled_On() / 1000L);

        userInfoParam.put("SerialNo", registrationStatus.getKey());
        userInfoParam.put("EmailId", registrationStatus.getEmail());

        // The password field is read from the login preference store under LoginActivity's keys,
        // not from registrationStatus.
        userInfoParam.put("Password", BFUtils.loadFromPrefStore(context, LoginActivity.SN_LOGIN, LoginActivity.SN_CERT_COOKIE));
        // Sent as the decimal string of the subscription type's integer code.
        userInfoParam.put("ST", String.valueOf(keyStatus.getSubscriptionType()
                .toInteger()));

        // The registered email address is sent as the user
        userInfoParam.put("User", registrationStatus.getEmail());
        userInfoParam.put("PCName", Build.MANUFACTURER + " " + Build.MODEL);
        return userInfoParam;
    }

    private HashMap<String, Object> getDeviceData(){
        HashMap<String, Object> deviceData = new HashMap<>();

        deviceData.put("NetworkInfo", getNetworkInfo());
        // Re-read here, so the payload carries the same token that onStartCommand checked.
        deviceData.put("PushID", BFUtilCommon.getRegistrationId(this));
        deviceData.put("AvailApps", getAvailableApps());
        deviceData.put("UID", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        deviceData.put("StorageInfo", getStorageInfo());
        deviceData.put("OSType", 5);
        deviceData.put("HardwareInfo", getHardwareInfo());
        deviceData.put("DeviceInfo", getDeviceInfo());
        // The lock PIN and phone number come from AntiTheftConfig, not from the registration
        // status.
        deviceData.put("LockPIN", config.getPin());
        deviceData.put("MobileNumber", config.getPhoneNumber());
        deviceData.put("Id", getResources().getString(R.string.build_id));

        return deviceData;
    }

    /**
     * Serialized as a JSON array holding one object whose fields are all empty strings.
     */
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
        // Only the Wi-Fi MAC address is filled in; the other network fields stay empty.
        network.put("MAC Address", BFUtils.getWiFiMacAddress(context));
        network.put("Vendor", "");
        networkInfo.add(network);
        return networkInfo.toArray();
    }

    private HashMap<String, Object> getAvailableApps(){
        HashMap<String, Object> availApps = new HashMap<>();
        // Empty arrays serialize as [] so the server receives the keys with no entries.
        availApps.put("BrowserApps", new String[]{});
        availApps.put("EmailApps", new String[]{});
        return availApps;
    }

    private HashMap<String, String> getDeviceInfo(){
        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("Device Name", Build.MANUFACTURER + " " + Build.MODEL);
        deviceInfo.put("Operating System", "Android " + Build.VERSION.RELEASE);
        // CPU_ABI is also reported as the CPU model in getCpuInfo.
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


        BigDecimal bigSize;
        float fsize;
        // The quotient below is labelled GB and scaled by 1024 to MB when under 1, so the raw
        // value is read as one 1024² step below GB.
        float totalMemory =  BFUtils.getTotalRAMSize(this);

        // The float division keeps fractions: 524288 / 1048576 = 0.5, while 3000000 / 1048576 ≈
        // 2.861.
        fsize = totalMemory / (1024 * 1024 );
        // Example: 0.5 gives 1024 × 0.5 = 512.0, reported as "512.0 MB"; 2.861 rounds HALF_UP to
        // 2.86, reported as "2.86 GB".
        if (fsize < 1)
        {
            // Building the BigDecimal from the float's string form rounds the printed decimal
            // value, not the float's binary expansion.
            bigSize = new BigDecimal(String.valueOf(1024 * fsize));
            fsize = bigSize.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            ramInfo.put("Size", String.valueOf(fsize) + " MB");
        }
        else
        {
            bigSize = new BigDecimal(String.valueOf(fsize));
            fsize = bigSize.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            ramInfo.put("Size", String.valueOf(fsize) + " GB");
        }
        return ramInfo;
    }

    /**
     * Adds a "sims" entry to params as a JSON string holding a one-element list; any
     * TelephonyManager value that comes back null is stored as null.
     */
    private void readSimInfo(HashMap<String, String> params){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String serialNo = telephonyManager.getSimSerialNumber();
        String simNumber = telephonyManager.getLine1Number();
        String imeiNumber = telephonyManager.getDeviceId();
        String networkProvider = telephonyManager.getSimOperatorName();
        List<Map<String, String>> simInfo = new ArrayList<>();
        Map<String, String> simData = new HashMap<>();
        simData.put("phone_number", simNumber);
        simData.put("serial_number", serialNo);
        simData.put("imei_number", imeiNumber);
        simData.put("network_provider", networkProvider);
        simInfo.add(simData);
        params.put("sims", new Gson().toJson(simInfo));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
