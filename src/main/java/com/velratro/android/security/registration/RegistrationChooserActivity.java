/*
 * Shows the choice between registering an already purchased key and starting a free trial, and
 * runs the free-trial registration against the license server. If the stored RegistrationStatus is
 * already premium-activated, onCreate forwards to ProductRegistrationActivity at once; otherwise
 * it shows the animated chooser, listens for location broadcasts and may start the location
 * service. The free-trial path goes from the PIN dialog to the PIN saved in AntiTheftConfig, then
 * through RegisterFreeTrial, which posts the parameters built by getParams and stores the parsed
 * response headers in RegistrationStatus. onPostExecute then reloads that status and branches to
 * the success screen, a license dialog or a toast. The PIN dialog is kept in alertDialog so the
 * task can close it, and mSuccessScreenLoaded decides what the back button does.
 */
package com.velratro.android.security.registration;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TrustedSIMConfig;
import com.velratro.android.security.antitheft.location.TrimmedLocation;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.framework.K7ProgressDialog;
import com.velratro.android.security.malware_protection.update.UpdateService;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.service.LocationFetchingService;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;
import com.velratro.android.security.web_protection.WebProtectionConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationChooserActivity extends AppCompatActivity {

    private static final String LOG_TAG = "Registration";
    Context mContext;
    /**
     * Last location received from the location broadcast; it stays null until the first broadcast
     * arrives, and a broadcast without a "location" extra resets it to null.
     */
    private TrimmedLocation mMyLocation = null;
    /**
     * PIN dialog built in onFreeTrialClicked; RegisterFreeTrial.onPostExecute dismisses it, which
     * works because the task is only started from that dialog's button.
     */
    AlertDialog alertDialog = null;
    /**
     * Pair of location permissions passed to K7Tasks.checkRequiredPermission; the location service
     * is started only when that check returns 0.
     */
    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * False until loadSuccessScreen runs; until then the back button does nothing.
     */
    boolean mSuccessScreenLoaded;

    BroadcastReceiver newLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                mMyLocation = (TrimmedLocation) intent.getSerializableExtra("location");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;

        // The status is read from persistent storage, so a device that has already activated
        // premium never sees the chooser.
        RegistrationStatus status = RegistrationStatus.load(this);
        if (status.isPremiumActivated()) {
            startActivity(new Intent(this, ProductRegistrationActivity.class));
            // Finishing here keeps this activity off the back stack behind
            // ProductRegistrationActivity.
            finish();
        } else {
            setContentView(R.layout.registration_chooser);
            mContext = this;
            hideHelpButton();
            // The container starts 400 pixels below its laid-out position and slides up to it over
            // the 1000 ms set below.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 400, 0);

            anim.setDuration(1000);
            LinearLayout layout = (LinearLayout) findViewById(R.id.registration_chooser_container);
            layout.startAnimation(anim);

            // Only direct children of the container get the bold condensed font; text views nested
            // deeper keep theirs, unlike changeDefaultFont, which recurses.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child != null && child instanceof TextView) {

                    ((TextView) child).setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(mContext));
                }
            }
        }

        // Registration happens on both branches, including the premium one that just called
        // finish, so the unregister in onDestroy always has a matching registration.
        IntentFilter filter = new IntentFilter("com.velratro.android.security.LOCATION_REPORT");
        if (BFUtils.isAtleastT()) {
            // When BFUtils.isAtleastT() holds, the receiver is registered as not exported, so only
            // broadcasts sent from inside this app can reach it.
            ContextCompat.registerReceiver(this, newLocationReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newLocationReceiver, filter);
        }

        // If the permission check returns anything other than 0, no service is started and
        // mMyLocation stays null.
        if (K7Tasks.checkRequiredPermission(mContext, permissions) == 0) {
            Intent ilocation = new Intent(this, LocationFetchingService.class);
            if (BFUtils.isAtleastO()) {
                // A service started with startForegroundService must itself call startForeground
                // soon after it starts, or the system stops it.
                this.startForegroundService(ilocation);
            } else {
                this.startService(ilocation);
            }
        }
    }

    /**
     * Used by both the chooser layout and the product_registered layout; the null checks let
     * either layout omit these buttons.
     */
    public void hideHelpButton() {
        ImageButton helpBtn = (ImageButton) findViewById(R.id.k7_help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.INVISIBLE);
        }
        ImageButton togglerBtn = (ImageButton) findViewById(R.id.menu_toggler);
        if (togglerBtn != null) {
            togglerBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; removing it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(newLocationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * This activity is not finished here, so pressing back in ProductRegistrationActivity returns
     * to the chooser.
     */
    public void onAlreadyPurchasedClicked(View v) {
        startActivity(new Intent(mContext, ProductRegistrationActivity.class));
    }


    /**
     * Builds a full-screen PIN setup dialog. Only a valid, confirmed PIN saves anything and starts
     * the free-trial registration.
     */
    public void onFreeTrialClicked(View v) {

        View pwdView = LayoutInflater.from(mContext).inflate(R.layout.pin_setup, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(pwdView);
        final EditText mPin = (EditText) pwdView.findViewById(R.id.txt_pin);
        final EditText mConfirmPin = (EditText) pwdView.findViewById(R.id.txt_pin_confirm);
        Button mBtnSetPin = (Button) pwdView.findViewById(R.id.btn_setpin);
        mBtnSetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in order: PIN length, confirmation length, then equality. For
                // example, "1234" and "1243" both pass the length checks but fail the match, so
                // the error appears on the confirmation field. There is no upper limit and no
                // digit check here.
                if (mPin.getText().toString().length() < 4) {

                    mPin.setError(getResources().getString(R.string.pin_min_length_error));
                    mPin.setFocusable(true);
                } else if (mConfirmPin.getText().toString().length() < 4) {

                    mConfirmPin.setError(getResources().getString(R.string.pin_min_length_error));
                    mConfirmPin.setFocusable(true);
                } else if (!mPin.getText().toString().equals(mConfirmPin.getText().toString())) {

                    mConfirmPin.setError(getResources().getString(R.string.pin_mismatch_error));
                } else {

                    // The PIN is saved before the network call starts, so it stays stored even if
                    // registration later fails.
                    AntiTheftConfig config = AntiTheftConfig.load(mContext);
                    config.setPin(mPin.getText().toString());
                    config.save(mContext);
                    new RegisterFreeTrial().execute();
                }
            }
        });

        alertDialog = alertDialogBuilder.create();
        // The size is set after create() and before show(), so the dialog opens filling the
        // screen.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. The detailed outcome travels through RegistrationStatus on disk, not through the
     * Boolean result.
     */
    private class RegisterFreeTrial extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = K7ProgressDialog.showDialog(mContext, mContext.getResources().getString(R.string.sn_login_dialog_title),
                    getResources().getString(R.string.sn_login_dialog_msg));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The free trial uses the email saved under the SNLogin preference with an empty
            // password, key and phone number, and it is not a deregistration, so getParams sends
            // Deactivate "0".
            String Email = BFUtils.loadFromPrefStore(mContext, "SNLogin", "SNLoginEmailId");
            String Pwd = "";
            String Key = "";
            String Phno = "";
            boolean isDeregisterRequest = false;

            // The blocking HTTP post runs here, off the main thread; it returns true only for an
            // HTTP 200 response.
            boolean sentSuccessfully = sendProductRegistrationRequest(Email, Pwd, Key, Phno, isDeregisterRequest);
            return sentSuccessfully;
        }

        @Override
        protected void onPostExecute(Boolean status) {

            // Both dialogs are closed before branching, whatever the result, so every branch below
            // starts from the bare chooser screen.
            pd.dismiss();
            alertDialog.dismiss();
            if (status) {


                K7Tasks.scheduleAllTasks(mContext);

                RegistrationStatus mRegistrationStatus = RegistrationStatus.load(mContext);

                // Both the single-user and the multi-user exceeded statuses lead to the same
                // confirmation dialog.
                boolean multiKeyExceeded = (mRegistrationStatus.getRegStatus() == RegStatus.LicenseExceededForSingleUser
                        || mRegistrationStatus.getRegStatus() == RegStatus.LicenseExceededForMultiUser);

                final boolean registered = mRegistrationStatus.isRegistered();
                RegStatus regStatus = mRegistrationStatus.getRegStatus();
                Log.v(LOG_TAG,"Free Trail registration params: " + registered);
                // The branches are tested in order: registered, exceeded, MultipleSerialNumbers,
                // LicenseExpired. A registered status wins over the others, and an unregistered
                // status matching none of them ends with no message.
                if (registered) {
                    Log.v(LOG_TAG,"Free Trail mRegistrationStatus.isPremiumActivated(): " + mRegistrationStatus.isPremiumActivated());
                    // The anti-theft registration service is started only for premium activation;
                    // a plain trial registration skips it.
                    if (mRegistrationStatus.isPremiumActivated()) {

                        AntiTheftRegistrationService.start(mContext);
                    }
                    startUpdate();

                    turnOnWebProtection();

                    // Expires_On holds milliseconds taken from the D3 header, so a D3 of "1500"
                    // shows as the date 1,500,000 ms after the epoch.
                    loadSuccessScreen(new Date(mRegistrationStatus.getExpires_On()));


                    TrustedSIMConfig config = TrustedSIMConfig.load(mContext);
                    // The current SIM is added only when the trusted list is empty, so an existing
                    // list is never extended here.
                    if (config.getTrustedSIMs().size() == 0) {

                        addTrustedSIM();
                    }
                    return;
                } else if (multiKeyExceeded) {


                    // The expiry is captured as final for the Yes listener. Yes shows the success
                    // screen anyway, and No only closes the dialog and leaves the chooser in
                    // place.
                    final Date expiryDate = new Date(mRegistrationStatus.getExpires_On());
                    new AlertDialog.Builder(mContext)
                            .setTitle(BFUtils.findStringById(mContext, R.string.licence_alert_title))
                            .setMessage(BFUtils.findStringById(mContext, R.string.licence_alert_message))
                            .setPositiveButton(BFUtils.findStringById(mContext, R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    loadSuccessScreen(expiryDate);
                                }
                            })
                            .setNegativeButton(BFUtils.findStringById(mContext, R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                } else if (regStatus == RegStatus.MultipleSerialNumbers) {


                    new AlertDialog.Builder(mContext)
                            .setTitle(BFUtils.findStringById(mContext, R.string.multiple_key_alert_title))
                            .setMessage(BFUtils.findStringById(mContext, R.string.multiple_key_alert_message))
                            .setPositiveButton(BFUtils.findStringById(mContext, R.string.go), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Opens the page in whatever app handles ACTION_VIEW for web
                                    // links.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://www.vendor.example/security/rd/186.html"));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(BFUtils.findStringById(mContext, R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    dialog.dismiss();
                                }
                            }).show();
                    return;

                } else if (regStatus == RegStatus.LicenseExpired) {


                    Toast.makeText(mContext, R.string.licence_expired_alert_message, Toast.LENGTH_LONG).show();
                    return;
                }


            } else {


                // Reached for any non-200 response.
                Toast.makeText(mContext, R.string.update_status_server_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the same foreground-service rule as the location service; the toast appears right away,
     * without waiting for the update to run.
     */
    private void startUpdate() {
        Intent updateIntent = new Intent(mContext, UpdateService.class);
        if (BFUtils.isAtleastO()) {
            mContext.startForegroundService(updateIntent);
        } else {
            mContext.startService(updateIntent);
        }
        Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.auto_update_started), Toast.LENGTH_SHORT).show();

    }


    /**
     * Persists web protection as enabled, so it takes effect through the stored config and not
     * through any call on this screen.
     */
    private void turnOnWebProtection() {

        WebProtectionConfig config = WebProtectionConfig.load(mContext);
        config.setEnabled(true);
        config.save(mContext);
    }

    private void addTrustedSIM() {

        TrustedSIMConfig config = TrustedSIMConfig.load(mContext);
        TrustedSIMConfig.SIMInfo info = config.getCurrentSIM();
        // The contains check stops the same SIM from being added twice, and a null current SIM
        // leaves the list unchanged.
        if (info != null && !config.contains(info)) {
            Log.v(LOG_TAG, "Saving current SIM to trusted SIM list. Sl.No:" + info.getSerialNumber());
            config.addToTrustedSIMs(info);
            config.save(mContext);

            Toast.makeText(mContext, getResources().getString(R.string.sim_added_to_trusted_list_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replacing the content view removes the chooser views, so every findViewById after this point
     * resolves against product_registered.
     */
    private void loadSuccessScreen(Date expireDate) {

        setContentView(R.layout.product_registered);

        ViewGroup mRootViewOfRegistrationOffering = (ViewGroup) findViewById(R.id.product_regn_success_root_view);

        changeDefaultFont(mRootViewOfRegistrationOffering, BFUtils.getTypeFaceRobotoBoldCondensed(RegistrationChooserActivity.this));
        TextView tvExpiryDate = (TextView) findViewById(R.id.product_registration_expiry_date);
        if (tvExpiryDate != null) {
            // SimpleDateFormat uses the device's default time zone, so the displayed day can
            // differ across zones for the same expiry value.
            tvExpiryDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(expireDate));
        }

        // Set before the home listener is attached, so the listener always finds it true.
        mSuccessScreenLoaded = true;
        ImageView mBtnhomelayout = (ImageView) findViewById(R.id.btnhome);
        mBtnhomelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSuccessScreenLoaded) {
                    Intent mIntent = new Intent(mContext, DashboardActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops the whole task, so back from the
                    // dashboard cannot return to registration.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                } else {
                    Toast.makeText(mContext, "Error", Toast.LENGTH_LONG).show();
                }
            }
        });
        hideHelpButton();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes this screen; it only moves to
        // the dashboard once the success screen is loaded.
        if (mSuccessScreenLoaded) {
            Intent mIntent = new Intent(mContext, DashboardActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        }

    }

    /**
     * Walks the view tree depth first. Groups are recursed into before the TextView test, and
     * Button and EditText are TextView subclasses, so they get the font too.
     */
    public void changeDefaultFont(ViewGroup mViewGroup, Typeface typeFace) {

        int mChildCount = mViewGroup.getChildCount();

        for (int i = 0; i < mChildCount; i++) {

            View mViewChild = mViewGroup.getChildAt(i);

            if (mViewChild != null) {

                if (mViewChild instanceof ViewGroup) {
                    changeDefaultFont((ViewGroup) mViewChild, typeFace);
                } else if (mViewChild instanceof TextView) {

                    ((TextView) mViewChild).setTypeface(typeFace);
                }
            }
        }
    }

    public void onK7LogoClicked(View v) {
    }

    /**
     * Stores the credentials first because getParams reloads RegistrationStatus and reads the key,
     * email and password from it; reversing the order would send the old values.
     */
    private boolean sendProductRegistrationRequest(String email, String password, String key, String phoneNo, boolean isDeregisterRequest) {

        RegistrationStatus mRegistrationStatus = RegistrationStatus.load(mContext);
        mRegistrationStatus.setEmail(email);
        mRegistrationStatus.setPassword(password);
        mRegistrationStatus.setKey(key);
        mRegistrationStatus.save(mContext);

        HashMap<String, String> params = getParams(phoneNo, isDeregisterRequest);
        // This is a blocking network call; it is only called from doInBackground.
        HTTPManager.Response mHTTPResponse = HTTPManager.getInstance().post(K7Application.LICENSE_SERVER_URL, params);

        if (mHTTPResponse.getStatusCode() == 200) {// if response is OK

            Map<String, List<String>> responseHeaders = mHTTPResponse.getResponseHeaders();


            List<String> regStatus = responseHeaders.get("RegStatus");
            List<String> pcName = responseHeaders.get("PcName");
            List<String> d1 = responseHeaders.get("D1");
            List<String> d2 = responseHeaders.get("D2");
            List d3 = responseHeaders.get("D3");
            List<String> subscriptionType = responseHeaders.get("ST");
            List<String> sd = responseHeaders.get("SD");
            List<String> subscriptionStatus = responseHeaders.get("SS");
            List<String> PL = responseHeaders.get("PL");


            int status = -1;

            // Each header is used only when it has exactly one value; a missing or multi-valued
            // header leaves -1. Non-numeric text makes Integer.parseInt throw
            // NumberFormatException, which is not caught in this method.
            if (regStatus != null && regStatus.size() == 1) {
                status = Integer.parseInt(regStatus.get(0));

            }

            int type = -1;
            if (subscriptionType != null && subscriptionType.size() == 1) {
                type = Integer.parseInt(subscriptionType.get(0));
            }


            int subStatus = -1;
            if (subscriptionStatus != null && subscriptionStatus.size() == 1) {
                subStatus = Integer.parseInt(subscriptionStatus.get(0));
            }


            // Date headers carry seconds and are stored as milliseconds, so "1500" becomes
            // 1,500,000. An empty value becomes the current time, and a missing header leaves 0.
            long licenseIssueDateValue = 0;
            if (d1 != null && d1.size() == 1) {
                String val = d1.get(0);
                if (val.equals("")) {
                    licenseIssueDateValue = System.currentTimeMillis();
                } else {
                    licenseIssueDateValue = Long.parseLong(val) * 1000;
                }
            }


            long licenseActivationDateValue = 0;
            if (d2 != null && d2.size() == 1) {
                String val = d2.get(0);
                if (val.equals("")) {
                    licenseActivationDateValue = System.currentTimeMillis();
                } else {
                    licenseActivationDateValue = Long.parseLong(val) * 1000;
                }
            }


            long licenseExpiryDateValue = 0;
            if (d3 != null && d3.size() == 1) {
                String val = (String) d3.get(0);
                if (val.equals("")) {
                    licenseExpiryDateValue = System.currentTimeMillis();
                } else {
                    licenseExpiryDateValue = Long.parseLong(val) * 1000;
                }
            }
            mRegistrationStatus.setStatus(-1);
            mRegistrationStatus.setRegStatus(RegStatus.fromInteger(status));
            mRegistrationStatus.setSubscriptionType(SubscriptionType.fromInteger(type));
            mRegistrationStatus.setSubscriptionStatus(SubscriptionStatus.fromInteger(subStatus));
            mRegistrationStatus.setInstalled_On(licenseIssueDateValue);
            mRegistrationStatus.setActivated_On(licenseActivationDateValue);
            mRegistrationStatus.setExpires_On(licenseExpiryDateValue);
            Log.v(LOG_TAG,"-1" + " -" + RegStatus.fromInteger(status) + " -" + SubscriptionType.fromInteger(type) + " -" + SubscriptionStatus.fromInteger(subStatus) + " -" + licenseIssueDateValue + " -" + licenseActivationDateValue + " -" + String.valueOf(d3));
            // Saving here is what lets onPostExecute read these values after reloading
            // RegistrationStatus.
            mRegistrationStatus.save(RegistrationChooserActivity.this);

            if (mRegistrationStatus.getRegStatus() == RegStatus.LicenseExceededForSingleUser || mRegistrationStatus.getRegStatus() == RegStatus.LicenseExceededForMultiUser) {
                if (status == -1) {
                }
            }
            return true;

        }
        return false;
    }

    /**
     * Builds the license-server form from the stored RegistrationStatus plus device identifiers;
     * most fields are sent as empty strings.
     */
    private HashMap<String, String> getParams(String phoneNo, boolean isDeregisterRequest) {

        HashMap<String, String> params = null;

        RegistrationStatus mRegistrationStatus = RegistrationStatus.load(mContext);

        if (mRegistrationStatus != null) {

            params = new HashMap<String, String>();

            params.put("Id", getResources().getString(R.string.build_id));
            params.put("PkgId", "");
            params.put("PkgComps", "");
            params.put("PkgName", "");
            params.put("Build", "");
            params.put("TSPrgVer", "");
            params.put("AVPrgVer", "");
            // ANDROID_ID is the per-device identifier kept by Android's secure settings.
            params.put("SysId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

            params.put("DevId", "");
            params.put("InsId", BFUtils.getInstallationId(mContext));
            params.put("SasId", "");
            params.put("PLangId", "");
            params.put("SLangId", "");
            params.put("CCode", "");
            params.put("Time", "");
            params.put("OsVer", Build.VERSION.CODENAME);
            params.put("OsPT", "");
            params.put("OsPI", "");
            params.put("SysName", "");
            params.put("SysDomain", "");
            params.put("SerialNo", mRegistrationStatus.getKey());
            params.put("User", mRegistrationStatus.getEmail());
            params.put("EmailId", mRegistrationStatus.getEmail());
            try {
                // The password is URL-encoded as UTF-8 and the empty catch is never reached,
                // because every Java platform must support UTF-8.
                params.put("Password", URLEncoder.encode(mRegistrationStatus.getPassword(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
            // For example, manufacturer "Acme" and model "X1" give "Acme X1".
            params.put("PCName", Build.MANUFACTURER + " " + Build.MODEL);
            params.put("SendNews", "");
            params.put("Phone", "");
            params.put("VendorId", "");
            params.put("CountryId", "");
            params.put("StateId", "");
            params.put("CityId", "");
            // Integer division turns milliseconds into whole seconds, so 1,500,999 ms is sent as
            // "1500".
            params.put("D1", "" + System.currentTimeMillis() / 1000);
            params.put("D2", "");
            params.put("D3", "");
            params.put("ST", "2");
            params.put("SD", "");
            params.put("SS", "");
            params.put("X1", "");
            params.put("AfId", "0");
            params.put("PhoneNo", phoneNo);

            if (isDeregisterRequest)
                params.put("Deactivate", "1");
            else
                params.put("Deactivate", "0");

        }

        if (params != null) {
            Gson gson = new Gson();
            // Mask the password so it never reaches the log
            HashMap<String, String> loggedParams = new HashMap<String, String>(params);
            if (loggedParams.containsKey("Password")) {
                loggedParams.put("Password", "***");
            }
            Log.v(LOG_TAG,"Product registration params: " + gson.toJson(loggedParams));
        }
        return params;
    }
}
