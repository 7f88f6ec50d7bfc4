/*
 * Sends a registration or deregistration request to the license server on a background thread each
 * time the service is started, then reports the outcome to this app through a package-restricted
 * broadcast. onStartCommand reads the request fields from the start intent, and
 * sendProductRegistrationRequest builds the form through getParams, posts it, and parses the reply
 * headers into numbers and timestamps. It then either stores them in the loaded RegistrationStatus
 * or only reports them. onCreate must have set the context field before any worker runs, since
 * every later step reads it.
 */
package com.velratro.android.security.registration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.MBOWebViewActivity;
import com.velratro.android.security.R;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.util.BFUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRegistrationService extends Service {

    /**
     * Action of the result broadcast; every send below pairs it with setPackage, so only
     * components of this package receive it.
     */
    protected static final String PRODUCT_REGISTRATION_STATUS_BROADCAST
            = "com.velratro.android.security.PRODUCT_REGISTRATION_STATUS";

    /**
     * Extra keys used both to read the request from the start intent and to write the registered
     * flag, license-exceeded flag and RegStatus into the result broadcast.
     */
    protected static final String EXTRA_KEY_REG_STATUS = "registration_status";
    protected static final String EXTRA_KEY_REGISTERED = "registered";
    protected static final String EXTRA_KEY_EMAIL = "email";
    protected static final String EXTRA_KEY_PASSWORD = "password";
    public static final String EXTRA_KEY_KEY = "key";
    protected static final String EXTRA_KEY_PIN = "pin";
    protected static final String EXTRA_KEY_PHONE_NUM = "phone_num";
    protected static final String EXTRA_KEY_MESSAGE = "message";
    protected static final String EXTRA_KEY_SHOULD_DEREGISTER = "should_deregister";
    protected static final String EXTRA_KEY_LICENSE_EXCEEDS = "license_exceeds";
    protected static final String EXTRA_SUB_TYPE="subscription_type";

    private static final String LOG_TAG = "ProductRegistration";

    /**
     * Set to the service itself in onCreate and used for loading status, the content resolver and
     * the package name.
     */
    private Context context;
    private Gson gson;

    /**
     * Checked and set by the worker thread, not by onStartCommand, so a second start that arrives
     * while a request is in flight still spawns a thread, but that thread finds the flag set and
     * drops its intent instead of queuing it.
     */
    private boolean alreadyRunning = false;
    /**
     * Returns at once and leaves the network work to a new thread; START_NOT_STICKY keeps the
     * system from recreating the service just to redeliver nothing after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!alreadyRunning) {
                    alreadyRunning = true;
                    final String email = intent.getStringExtra(EXTRA_KEY_EMAIL);
                    final String password = intent.getStringExtra(EXTRA_KEY_PASSWORD);
                    final String key = intent.getStringExtra(EXTRA_KEY_KEY);
                    final String phoneNum = intent.getStringExtra(EXTRA_KEY_PHONE_NUM);
                    intent.getStringExtra(EXTRA_KEY_PIN);
                    final String subType= intent.getStringExtra(EXTRA_SUB_TYPE);
                    final boolean deregister = intent.getBooleanExtra(EXTRA_KEY_SHOULD_DEREGISTER, false);
                    // The registration call only returns after its broadcast is sent, so stopSelf
                    // runs once the whole request has finished.
                    sendProductRegistrationRequest(email, password, key, phoneNum, subType, deregister);
                    stopSelf();
                    alreadyRunning = false;
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        context = this;
        gson = new Gson();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendProductRegistrationRequest(String email, String password, String key, String phoneNum, String subType, boolean deregister) {
        // The stored status is loaded before the request so that fields from the reply can be
        // layered onto it and saved back.
        RegistrationStatus regStatus = RegistrationStatus.load(context);
        HashMap<String, String> params = getParams(email, password, key, phoneNum, subType, deregister);
        HTTPManager.Response response = HTTPManager.getInstance().post(K7Application.LICENSE_SERVER_URL, params);
        // Only an HTTP 200 is parsed; any other code falls through to the plain unregistered
        // broadcast at the end.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            Map<String, List<String>> headers = response.getResponseHeaders();
            // A header the server leaves out yields null here, which the checks below treat the
            // same as a malformed value.
            List<String> status = headers.get("status");
            List<String> REGSTATUS = headers.get("RegStatus");
            List<String> ST = headers.get("ST");
            List<String> SS = headers.get("SS");
            List<String> D1 = headers.get("D1");
            List<String> D2 = headers.get("D2");
            List<String> D3 = headers.get("D3");
            List<String> SerialNo = headers.get("SerialNo");
            List<String> ifMboAvailableForApp = headers.get("hasMBO");
            // Timestamps stay 0 when their header is missing or sent more than once.
            long installedTimestamp = 0;
            long activatedTimestamp = 0;
            long expiresTimestamp = 0;

            // -1 marks a header that is missing or repeated; for example, a reply carrying two
            // "status" values leaves statusInt at -1.
            int statusInt = -1;
            int regStatusInt = -1;
            int subscriptionTypeInt = -1;
            int subscriptionStatusInt = -1;
            if (status != null) {
                if (status.size() == 1) {
                    statusInt = Integer.parseInt(status.get(0));
                }
            }
            if (REGSTATUS != null) {
                if (REGSTATUS.size() == 1) {
                    regStatusInt = Integer.parseInt(REGSTATUS.get(0));
                }
            }
            if (ST != null) {
                if (ST.size() == 1) {
                    subscriptionTypeInt = Integer.parseInt(ST.get(0));
                }
            }
            if (SS != null) {
                if (SS.size() == 1) {
                    subscriptionStatusInt = Integer.parseInt(SS.get(0));
                }
            }
            // An empty D1 stands for now; otherwise the value is taken as seconds and scaled to
            // milliseconds, so "1700000000" becomes 1700000000000. D2 and D3 follow the same rule
            // for activation and expiry.
            if (D1 != null) {
                if (D1.size() == 1) {
                    if(D1.get(0).equals("")){
                        installedTimestamp = System.currentTimeMillis();
                    }else {
                        installedTimestamp = Long.parseLong(D1.get(0)) * 1000L;
                    }

                }
            }
            if (D2 != null) {
                if (D2.size() == 1) {
                    if(D2.get(0).equals("")){
                        activatedTimestamp = System.currentTimeMillis();
                    }else {
                        activatedTimestamp = Long.parseLong(D2.get(0)) * 1000L;
                    }
                }
            }
            if (D3 != null) {
                if (D3.size() == 1) {
                    if(D3.get(0).equals("")){
                        expiresTimestamp = System.currentTimeMillis();
                    }else {
                        expiresTimestamp = Long.parseLong(D3.get(0)) * 1000L;
                    }
                }
            }
            // Starts as the key the caller sent. A single SerialNo header replaces it even when
            // empty, while the immediate setKey only fires for a non-empty value. An empty header
            // therefore still reaches the later setKey(serialNoStr) calls as "".
            String serialNoStr = key;
            if (SerialNo != null) {
                if (SerialNo.size() == 1) {
                    serialNoStr = SerialNo.get(0);
                    if (serialNoStr != null && serialNoStr.length() > 0) {
                        regStatus.setKey(serialNoStr);
                    }
                }
            }

            // Verbose trace of every parsed value, including the raw D3 list rather than the
            // converted expiry.
            Log.v(LOG_TAG,
                    statusInt + " -" + regStatusInt + " -" + RegStatus.fromInteger(regStatusInt) + " -" + SubscriptionType.fromInteger(subscriptionTypeInt)
                            + " -" + SubscriptionStatus.fromInteger(subscriptionStatusInt) + " -" + installedTimestamp + " -" + activatedTimestamp + " -" + String.valueOf(D3));

            // The branch is picked by the subscription type the caller sent, not by the ST header
            // the server returned.
            if (SubscriptionType.AFFILIATE.toInteger() == Integer.parseInt(subType)) {
                // AAR is set on the loaded status in this branch only; it is persisted only if the
                // save below runs.
                List<String> AAR = headers.get("AAR");
                if (AAR != null) {
                    if (AAR.size() == 1) {
                        if (!AAR.get(0).equals("")) {
                            regStatus.setAar(Integer.parseInt(AAR.get(0)));
                        }
                    }
                }

                // For affiliate requests, only these three outcomes are stored and broadcast from
                // the saved status.
                if (RegStatus.fromInteger(regStatusInt) == RegStatus.SuccessOnFirstTime
                        || RegStatus.fromInteger(regStatusInt) == RegStatus.SuccessOnMultiple
                        || RegStatus.fromInteger(regStatusInt) == RegStatus.LicenseExpired) {

                    regStatus.setEmail(email);
                    regStatus.setPassword(password);
                    regStatus.setKey(serialNoStr);
                    regStatus.setStatus(statusInt);
                    regStatus.setRegStatus(RegStatus.fromInteger(regStatusInt));
                    regStatus.setSubscriptionType(SubscriptionType.fromInteger(subscriptionTypeInt));
                    regStatus.setSubscriptionStatus(SubscriptionStatus.fromInteger(subscriptionStatusInt));
                    regStatus.setInstalled_On(installedTimestamp);
                    regStatus.setActivated_On(activatedTimestamp);
                    regStatus.setExpires_On(expiresTimestamp);
                    regStatus.save(this);

                    boolean licenseExceeded = (regStatus.getRegStatus() == RegStatus.LicenseExceededForSingleUser);

                    Intent intentBroadcast = new Intent(PRODUCT_REGISTRATION_STATUS_BROADCAST);
                    intentBroadcast.setPackage(context.getPackageName());
                    intentBroadcast.putExtra(EXTRA_KEY_REGISTERED, regStatus.isRegistered());
                    intentBroadcast.putExtra(EXTRA_KEY_LICENSE_EXCEEDS, licenseExceeded);
                    intentBroadcast.putExtra(EXTRA_KEY_REG_STATUS, regStatus.getRegStatus());
                    sendBroadcast(intentBroadcast);
                } else {
                    // Registration did not succeed: report the server's answer without saving it
                    SubscriptionType subscriptionType = SubscriptionType.fromInteger(subscriptionTypeInt);
                    SubscriptionStatus subscriptionStatus = SubscriptionStatus.fromInteger(subscriptionStatusInt);
                    boolean licenseExceeded = (RegStatus.fromInteger(regStatusInt) == RegStatus.LicenseExceededForSingleUser);
                    // Registered means a paid, affiliate or trial type whose expiry lies in the
                    // future and whose status is not NOT_ACTIVATED. A missing D3 leaves
                    // expiresTimestamp at 0, so the result is false.
                    boolean isRegistered = (subscriptionType == SubscriptionType.PAID || subscriptionType == SubscriptionType.AFFILIATE
                            || subscriptionType == SubscriptionType.TRIAL)
                            && new Date(expiresTimestamp).getTime() > System.currentTimeMillis()
                            && subscriptionStatus != SubscriptionStatus.NOT_ACTIVATED;

                    Intent intentBroadcast = new Intent(PRODUCT_REGISTRATION_STATUS_BROADCAST);
                    intentBroadcast.setPackage(context.getPackageName());
                    intentBroadcast.putExtra(EXTRA_KEY_REGISTERED, isRegistered);
                    intentBroadcast.putExtra(EXTRA_KEY_LICENSE_EXCEEDS, licenseExceeded);
                    intentBroadcast.putExtra(EXTRA_KEY_REG_STATUS, RegStatus.fromInteger(regStatusInt));
                    sendBroadcast(intentBroadcast);
                }
            } else {
                // Non-affiliate requests overwrite and save every field whatever RegStatus the
                // server returned.
                regStatus.setEmail(email);
                regStatus.setPassword(password);
                regStatus.setKey(serialNoStr);
                regStatus.setStatus(statusInt);
                regStatus.setRegStatus(RegStatus.fromInteger(regStatusInt));
                regStatus.setSubscriptionType(SubscriptionType.fromInteger(subscriptionTypeInt));
                regStatus.setSubscriptionStatus(SubscriptionStatus.fromInteger(subscriptionStatusInt));
                regStatus.setInstalled_On(installedTimestamp);
                regStatus.setActivated_On(activatedTimestamp);
                regStatus.setExpires_On(expiresTimestamp);
                regStatus.save(this);

                boolean licenseExceeded = (regStatus.getRegStatus() == RegStatus.LicenseExceededForSingleUser);

                Intent intentBroadcast = new Intent(PRODUCT_REGISTRATION_STATUS_BROADCAST);
                intentBroadcast.setPackage(context.getPackageName());
                intentBroadcast.putExtra(EXTRA_KEY_REGISTERED, regStatus.isRegistered());
                intentBroadcast.putExtra(EXTRA_KEY_LICENSE_EXCEEDS, licenseExceeded);
                intentBroadcast.putExtra(EXTRA_KEY_REG_STATUS, regStatus.getRegStatus());
                sendBroadcast(intentBroadcast);

                // The hasMBO header only has to be present, with any value. The activity is
                // skipped when the single-user license is exceeded.
                if(ifMboAvailableForApp!=null && !licenseExceeded){
                    loadMBOWebSite();
                }
            }
        } else {
            // Non-200 replies report unregistered with UnKnowStatus and carry no license-exceeded
            // extra.
            Intent intentBroadcast = new Intent(PRODUCT_REGISTRATION_STATUS_BROADCAST);
            intentBroadcast.setPackage(context.getPackageName());
            intentBroadcast.putExtra(EXTRA_KEY_REGISTERED, false);
            intentBroadcast.putExtra(EXTRA_KEY_REG_STATUS, RegStatus.UnKnowStatus);
            sendBroadcast(intentBroadcast);
        }
    }

    private void loadMBOWebSite() {

        Intent intent = new Intent(this, MBOWebViewActivity.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Builds the fixed form the server expects, with most keys sent as empty strings. Returns null
     * when RegistrationStatus.load yields null, and in that case nothing is logged.
     */
    private HashMap<String, String> getParams(String email, String password, String key, String phoneNum, String subType, boolean deregister) {
        HashMap<String, String> params = null;
        RegistrationStatus regStatus = RegistrationStatus.load(context);
        if (regStatus != null) {
            params = new HashMap<>();
            params.put("Id", getResources().getString(R.string.build_id));
            params.put("PkgId", "");
            params.put("PkgComps", "");
            params.put("PkgName", "");
            params.put("Build", "");
            params.put("TSPrgVer", "");
            params.put("AVPrgVer", "");
            // Identifies the device by the secure ANDROID_ID setting.
            params.put("SysId", Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("DevId", "");
            params.put("InsId", BFUtils.getInstallationId(context));
            params.put("SasId", "");
            params.put("PLangId", "");
            params.put("SLangId", "");
            params.put("CCode", "");
            params.put("Time", "");
            params.put("OsVer", Build.VERSION.RELEASE);
            params.put("OsPT", "");
            params.put("OsPI", "");
            params.put("SysName", "");
            params.put("SysDomain", "");
            params.put("SerialNo", key);
            params.put("User", email);
            params.put("EmailId", email);
            try {
                // The password is form-encoded before it goes into the map, so "a b&c" is sent as
                // "a+b%26c". utf-8 is a charset every Java platform must support, so the catch
                // leaves Password absent only in theory.
                params.put("Password", URLEncoder.encode(password, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
            // Device label built from the manufacturer and model, separated by a space.
            params.put("PCName", Build.MANUFACTURER + " " + Build.MODEL);
            params.put("SendNews", "");
            params.put("Phone", "");
            params.put("VendorId", "");
            params.put("CountryId", "");
            params.put("StateId", "");
            params.put("CityId", "");
            // Current time in whole seconds, matching the seconds the server returns in D1;
            // 1700000000123 ms is sent as "1700000000".
            params.put("D1", String.valueOf(System.currentTimeMillis() / 1000L));
            params.put("D2", "");
            params.put("D3", "");
            params.put("ST", subType);
            params.put("SD", "");
            params.put("SS", "");
            params.put("X1", "");
            params.put("AfId", "0");
            params.put("PhoneNo", phoneNum);
            // The deregister flag from the start intent becomes "1" or "0" for the Deactivate key.
            if (deregister) {
                params.put("Deactivate", "1");
            } else {
                params.put("Deactivate", "0");
            }
        }

        if (params != null) {
            // Keep the password out of the log
            HashMap<String, String> loggedParams = new HashMap<>(params);
            loggedParams.remove("Password");
            Log.v(LOG_TAG, "Product registration params: " + new Gson().toJson(loggedParams));
        }
        return params;
    }
}
