/*
 * Runs the main security dashboard. Each onResume refreshes state in a fixed order: it deletes
 * threat records that no longer match an installed app or an existing file, reloads the feature
 * configs, and only then calls enableAlerts and initIndicators, because both read those configs.
 * enableAlerts turns the first problem found into one clickable status message plus a red
 * description. initIndicators sets the on, off or disabled icon for each feature. The tile click
 * handlers require premium activation and may route through PermissionSliderActivity; its results
 * come back to onActivityResult under request codes 111 to 113. A receiver for the anti-theft
 * registration-complete broadcast is registered in onResume while registration is incomplete and
 * unregistered in onDestroy.
 */
package com.velratro.android.security;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonSyntaxException;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TheftProtectionActivity;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.malware_protection.ScheduledScanConfig;
import com.velratro.android.security.malware_protection.scan.ScanNowActivity;
import com.velratro.android.security.malware_protection.settings.MalwareProtectionActivity;
import com.velratro.android.security.malware_protection.threat.Threat;
import com.velratro.android.security.malware_protection.threat.ThreatDBHelper;
import com.velratro.android.security.malware_protection.threat.ThreatListActivity;
import com.velratro.android.security.malware_protection.update.MalwareUpdateActivity;
import com.velratro.android.security.malware_protection.update.UpdateInfo;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.privacy.PrivacyConfig;
import com.velratro.android.security.privacy.PrivacySettingsActivity;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionType;
import com.velratro.android.security.setup_wizard.LoginActivity;
import com.velratro.android.security.type.FileType;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;
import com.velratro.android.security.web_protection.UrlWatcherService;
import com.velratro.android.security.web_protection.WebProtectionActivity;
import com.velratro.android.security.web_protection.WebProtectionConfig;
import com.velratro.android.security.web_protection.WebprotectionSettings;
import com.velratro.android.security.web_protection.scanner.NativeScanner;
import com.velratro.android.security.wifi_protection.WifiWhiteListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The click handlers below read mRegistrationStatus and the other config fields without null
 * checks, so they depend on onResume having loaded them first.
 */
public class DashboardActivity extends K7Activity {
    private ImageView mMalwareProtectionIndicator;
    private ImageView mTheftProtectionIndicator;
    private ImageView mWebProtectionIndicator;
    private ImageView mPrivacyIndicator;
    /**
     * Set to this activity in onCreate and used as the Context for intents, preferences and
     * resources throughout, including inside anonymous listeners.
     */
    private Context mContext = null;
    private ScheduledScanConfig mScheduledScanConfig;
    private RegistrationStatus mRegistrationStatus;
    private WebProtectionConfig mWebProtectionConfig;
    private AntiTheftConfig mAntiTheftConfig;
    private PrivacyConfig mPrivacyConfig;
    private TextView mRedAlertDescription;
    /**
     * Cached once per onResume from BFUtils.isAccessibilitySettingsOn, so initIndicators and
     * onWebProtectionClicked see the value from the most recent resume, not a live one.
     */
    private boolean accessiblitySettings;
    private static boolean startUrlScanner = true;
    /**
     * Result of K7Tasks.checkRequiredPermission over permissions_antitheft. Every check in this
     * class treats 0 as "all granted"; any other value shows the permission prompt or the disabled
     * theft indicator.
     */
    private int anti_theft_permissions;
    /**
     * Request codes for onRequestPermissionsResult. They are kept apart from the literal codes
     * 111, 112 and 113 that permissionSlider passes to startActivityForResult.
     */
    private final int PERMISSION_REQ_CODE = 100;
    private final int PERMISSION_REQ_CODE_ANTITHEFT = 101;
    private final int PERMISSION_REQ_CODE_HEADER = 102;
    /**
     * Milliseconds in a day: 1000*60*60*24 = 86,400,000. This is computed in int arithmetic, which
     * fits below 2^31, and then widened to long. The signature staleness check multiplies it by 7
     * to get 604,800,000.
     */
    private static long DAYS = 1000 * 60 * 60 * 24;
    /**
     * Lets onDestroy unregister broadcastAntiReceiver only when onResume actually registered it,
     * since unregistering a receiver that was never registered throws.
     */
    private boolean antiReceiverRegistered = false;
    private boolean isSetupFinished;

    public static final String WEB_PROTECTION_SHOWN = "WebProtectionShow";
    public static final String WEB_PROTECTION_SETTINGS = "WebProtectionSetting";

    /**
     * On N and above only READ_CONTACTS is required for call blocking; older levels also need
     * phone-state and call permissions. The privacy indicator and handleCallFiltering both test
     * this same array.
     */
    private final String[] call_blocker_permission = BFUtils.isAtleastN() ? new String[]{Manifest.permission.READ_CONTACTS}
            : new String[]{Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE};

    /**
     * Picked once per instance from the application's tracker permission sets, according to
     * whether the device is at least Q. It is reused for the permission check in onResume and for
     * the slider prompts.
     */
    private final String[] permissions_antitheft = BFUtils.isAtleastQ() ? K7Application.TRACKER_PERMISSION_Q_ABOVE : K7Application.TRACKER_PERMISSION_P_BELOW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // Must follow setContentView, because the font is applied by walking the inflated root
        // layout.
        changeDefaultFont((ViewGroup) findViewById(R.id.dashboard_root_layout), BFUtils.getTypeFaceRobotoBoldCondensed(this));
        mContext = this;

        // Find indicators
        mMalwareProtectionIndicator = (ImageView) findViewById(R.id.dashboard_malware_protection_indicator);
        mTheftProtectionIndicator = (ImageView) findViewById(R.id.dashboard_theft_protection_indicator);
        mWebProtectionIndicator = (ImageView) findViewById(R.id.dashboard_web_protection_indicator);
        mPrivacyIndicator = (ImageView) findViewById(R.id.dashboard_privacy_indicator);
        // This view receives the red alert text through setRedAlertDescription, which tolerates a
        // null reference here.
        mRedAlertDescription = (TextView) findViewById(R.id.dashboard_alert_message);

        hideHelpButton();
        ImageView k7logo = (ImageView) findViewById(R.id.k7logo);
        k7logo.setVisibility(View.VISIBLE);

        // Started from onCreate, so it runs once per activity creation rather than on every
        // resume.
        BFUtilCommon.startAppInstallService(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On levels below M the flag is never refreshed and keeps its default false.
        // initIndicators reads it only on S and above.
        if (BFUtils.isAtleastM()) {
            isSetupFinished = BFUtils.isSetupFinished(mContext);
        }

        // Rechecked on every resume so that grants made in system settings or the slider while
        // away are reflected in the alerts and indicators.
        anti_theft_permissions = K7Tasks.checkRequiredPermission(mContext, permissions_antitheft);

        accessiblitySettings = BFUtils.isAccessibilitySettingsOn(mContext);

        final PackageManager pm = getPackageManager();
        if (pm != null) {
            // Flags 0 returns only basic package info. Only the package names are needed, to
            // compare against stored application threats.
            final List<PackageInfo> packages = pm.getInstalledPackages(0);
            List<String> packagenames = new ArrayList<String>();
            for (PackageInfo p : packages) {
                packagenames.add(p.packageName);
            }

            // Drop stored threats whose app was uninstalled or whose file no longer exists
            ThreatDBHelper mThreatDB = new ThreatDBHelper(mContext);
            List<Threat> threats = mThreatDB.getAllThreats();
            // Deletions go to the database while iterating the in-memory list returned by
            // getAllThreats, so the loop itself is not disturbed by them.
            if (threats.size() > 0) {
                for (Threat threat : threats) {
                    if ((threat.getFileType() == FileType.Application && !packagenames.contains(threat.getMetaData()))
                            || (threat.getFileType() == FileType.File && !new File(threat.getFile()).exists())) {
                        mThreatDB.deleteThreat(threat);
                    }
                }
            }
        }

        // Reloaded on every resume so that changes saved by the feature screens are visible. These
        // must be loaded before enableAlerts and initIndicators, which dereference them.
        mScheduledScanConfig = ScheduledScanConfig.getInstance(mContext);
        mRegistrationStatus = RegistrationStatus.load(mContext);
        mWebProtectionConfig = WebProtectionConfig.load(mContext);
        mAntiTheftConfig = AntiTheftConfig.load(mContext);
        mPrivacyConfig = PrivacyConfig.load(mContext);

        // Display current security status
        enableAlerts();

        // Display current subsystem status
        initIndicators();

        // Only one of these two screens can open per resume. The alert popup is shown once for
        // premium users, and the preference flag is saved so it is skipped afterwards. After that,
        // a premium user without the accessibility service enabled is sent to
        // WebprotectionSettings on every resume until it is turned on.
        if (!BFUtils.loadBooleanFromPrefStore(mContext, "SetupWizard", "DeviceAdminShown")
                && mRegistrationStatus.isPremiumActivated()) {
            Intent intent = new Intent(getApplication(), K7AlertPopup.class);
            startActivity(intent);
            BFUtils.saveInPrefStore(mContext, "SetupWizard", "DeviceAdminShown", true);
        } else if (!accessiblitySettings && mRegistrationStatus.isPremiumActivated()) {
            Intent intent = new Intent(mContext, WebprotectionSettings.class);
            startActivity(intent);
        }

        // The receiver is needed only while anti-theft registration is incomplete. On T and above
        // it is registered as not exported through ContextCompat, so only the app's own broadcasts
        // reach it.
        if (mAntiTheftConfig.getRegistrationStatus() != com.velratro.android.security.antitheft.registration.RegistrationStatus.RegistrationComplete) {
            IntentFilter intentFilter = new IntentFilter("com.velratro.android.security.ANTI_THEFT_REGISTRATION_COMPLETE");
            if(BFUtils.isAtleastT()) {
                ContextCompat.registerReceiver(mContext, broadcastAntiReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastAntiReceiver, intentFilter);
            }

            antiReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy to release the view tree's drawables; the registered-flag
        // check then guards the unregister call.
        unbindDrawables(findViewById(R.id.dashboard_root_layout));
        if (antiReceiverRegistered) {
            unregisterReceiver(broadcastAntiReceiver);
        }
        // Requests a garbage collection after the drawables are detached; the runtime may ignore
        // the request.
        System.gc();
    }

    /**
     * Clears each background drawable's callback depth-first and then removes the children of
     * every group, so drawables no longer hold references back to this activity's views.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Loads the update info and sets the status message and red alert
     * description for the first problem found: malware protection off,
     * outdated signatures, pending threats, web protection off, missing
     * anti-theft permissions or theft protection disabled.
     */
    private void enableAlerts() {
        // Loading UpdateInfo can throw JsonSyntaxException, and the view work can run out of
        // memory. Any of the three caught errors leaves the status views as they were and only
        // logs.
        try {
            UpdateInfo updateInfo = UpdateInfo.load(this);

            final TextView secureStatus = (TextView) findViewById(R.id.dashboard_status_message_text);
            // The checks run in priority order, and only the first failing one is shown. For
            // example, with tracking and admin rights on but malware protection off, the malware
            // message wins even if signatures are also stale.
            if (mAntiTheftConfig.isEnabled() && mAntiTheftConfig.isAdminRights()) {
                if (mScheduledScanConfig != null && !mScheduledScanConfig.isMalwareProtectionEnabled()) {
                    setNonSecureMessage(secureStatus, new Intent(this, MalwareProtectionActivity.class));
                    setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_malware_protection_off));
                } else if (updateInfo == null || updateInfo.getLastUpdated_On() == 0 || System.currentTimeMillis() - updateInfo.getLastUpdated_On() > DAYS * 7) {
                    setNonSecureMessage(secureStatus, new Intent(this, MalwareUpdateActivity.class));
                    setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_av_def_outdated));
                } else {
                    ThreatDBHelper mThreatDB = new ThreatDBHelper(this);
                    List<Threat> allthreats = mThreatDB.getAllThreats();
                    if (allthreats.size() > 0) {
                        setNonSecureMessage(secureStatus, new Intent(this, ThreatListActivity.class));
                        setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_undeleted_malwares));
                    } else {
                        if (!mWebProtectionConfig.isEnabled()) {
                            setNonSecureMessage(secureStatus, new Intent(this, WebProtectionActivity.class));
                            setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_web_protection_off));
                        } else {
                            // Reached only when every earlier check passes; a nonzero permission
                            // result makes the status open the anti-theft permission slider.
                            if (anti_theft_permissions != 0) {
                                setPromptAntitheftPermissions(secureStatus);
                                setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_antitheft_permission_off));
                            } else {
                                setSecureMessage(secureStatus);
                                // hide red alert description
                                setRedAlertDescription("");
                            }
                        }
                    }
                }
            } else {
                // Reached when tracking is disabled or admin rights are missing. The click either
                // enables tracking in place or routes to setup.
                setTrackerEnableMessage(secureStatus, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the app is device admin and anti-theft registration is complete,
                        // enabling tracking needs no further screen. The config is saved and both
                        // status passes rerun so that the dashboard updates immediately.
                        if (isAppDeviceAdmin() && mAntiTheftConfig.getRegistrationStatus() == com.velratro.android.security.antitheft.registration.RegistrationStatus.RegistrationComplete) {
                            mAntiTheftConfig.setEnabled(true);
                            mAntiTheftConfig.save(mContext);
                            enableAlerts();
                            initIndicators();
                        } else {
                            // Non-affiliate subscriptions go straight to theft protection.
                            // Affiliate users need stored email and password; without them they go
                            // to LoginActivity. The same branching is used by
                            // onTheftProtectionClicked.
                            if (mRegistrationStatus.getSubscriptionType() != SubscriptionType.AFFILIATE) {
                                Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                                mContext.startActivity(intent);
                            } else {
                                if (mAntiTheftConfig != null && mAntiTheftConfig.getEmail() != null && mAntiTheftConfig.getPassword() != null) {
                                    Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                                    mContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    mContext.startActivity(intent);
                                }
                            }
                        }
                    }
                });
                setRedAlertDescription(BFUtils.findStringById(mContext, R.string.alert_msg_theft_protection_off));
            }

            // Check is Premium
            if (!mRegistrationStatus.isPremiumActivated()) {
                setRegistrationPromptMessage(secureStatus);
            }
        } catch (OutOfMemoryError e) {
            Log.i("K7Activity", "OutOfMemoryError" + e);
        } catch (StackOverflowError e) {
            Log.i("K7Activity", "StackOverflowError" + e);
        } catch (JsonSyntaxException e) {
            Log.i("K7Activity", "JsonSyntaxException" + e);
        }
    }

    /**
     * Sets each indicator independently from the configs loaded in onResume, plus the cached
     * permission and accessibility results.
     */
    private void initIndicators() {
        // Check if Malware Protection is enabled or not
        if (mScheduledScanConfig != null && mScheduledScanConfig.isMalwareProtectionEnabled()) {
            mMalwareProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
        } else {
            mMalwareProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
        }

        // Check if anti theft is enabled or not
        if (mAntiTheftConfig != null && mAntiTheftConfig.isEnabled() && mAntiTheftConfig.isAdminRights()) {
            if (anti_theft_permissions == 0) {
                mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
                // On S and above, the on icon set just before is replaced with disabled until
                // BFUtils reports setup finished.
                if (BFUtils.isAtleastS() && !isSetupFinished) {
                    mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
                }
            } else {
                mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
            }
        } else {
            mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
        }

        // Check if Privacy is enabled or not

        if (mPrivacyConfig != null && mPrivacyConfig.isEnabled() &&
                BFUtilCommon.hasRequiredPermission(mContext, call_blocker_permission) &&
                BFUtilCommon.hasRequiredSettings(mContext)) {
            mPrivacyIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
        } else {
            mPrivacyIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
        }

        // Check if a url scanner is enabled or not
        if (mWebProtectionConfig != null && mWebProtectionConfig.isEnabled()) {
            // The native URL engine is started lazily the first time web protection is found
            // enabled with accessibility on. engineInitialized prevents a second initialization on
            // later resumes.
            if (accessiblitySettings) {
                if (!engineInitialized) {
                    startEngineIfOff();
                }

                // Below M there is no overlay permission to check. From M on, the indicator is on
                // only if the app may draw overlays, and disabled otherwise.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    mWebProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(mContext)) {
                        mWebProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
                    } else {
                        mWebProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
                    }
                }

            } else {
                mWebProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
            }
        } else {
            mWebProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
        }
    }

    /**
     * Starts the URL watcher only when it is not already listed among running services, avoiding a
     * second start call.
     */
    private void startUrlServiceIfOff() {
        if (!isMyServiceRunning(UrlWatcherService.class)) {
            UrlWatcherService.start(mContext);
        }
    }

    /**
     * Compares fully qualified class names against every running service the ActivityManager
     * reports; Integer.MAX_VALUE removes the count limit.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag before the native calls, then initializes the scanner and only afterwards
     * loads the definition files from the avdefs directory. Loading needs an initialized engine.
     */
    private void startEngineIfOff() {
        engineInitialized = true;
        NativeScanner.K7UrlScn_initialize();
        NativeScanner.K7UrlScn_load_dats(K7Application.getAvdefsDirectory(mContext));
    }

    private void showRegistrationTypeSelector() {
        Intent intent = new Intent(mContext, RegistrationChooserActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces the status message with the upgrade prompt; a tap opens the registration chooser.
     */
    private void setRegistrationPromptMessage(TextView statusView) {
        if (statusView != null) {
            statusView.setText(BFUtils.findStringById(mContext, R.string.update_to_premium));
            statusView.setBackgroundResource(R.drawable.dashboard_message_bg_red);
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRegistrationTypeSelector();
                }
            });
        }
    }

    private void setSecureMessage(TextView secureView) {
        if (secureView != null) {
            secureView.setText(R.string.SecureMessage);
            secureView.setBackgroundResource(R.drawable.dashboard_message_bg_green);
            secureView.setClickable(false);
        }
    }

    /**
     * Taps start the slider with request code 111, whose result is handled in onActivityResult.
     */
    private void setPromptAntitheftPermissions(TextView statusView) {
        if (statusView != null) {
            statusView.setText(R.string.NotSecureMessage);
            statusView.setBackgroundResource(R.drawable.dashboard_message_bg_red);
            statusView.setClickable(true);
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionSlider(111, permissions_antitheft);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 111 to 113 come from permissionSlider. Codes 111 and 113 read grant results as int
        // extras keyed by permission name, with -1 when a key is absent.
        switch (requestCode) {
            case 111:
                if (data == null) {
                    return;
                }
                // Matches the location permission in the tracker set for this API level:
                // background location from Q on, coarse location below.
                String permission = BFUtils.isAtleastQ() ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;

                int grantLocation = data.getIntExtra(permission, -1);

                int grantCamera = data.getIntExtra(Manifest.permission.CAMERA, -1);

                // The indicator changes only when both camera and location come back granted. The
                // stored anti_theft_permissions is not recomputed here, so a nonzero value from
                // the last resume still yields the disabled icon.
                if (grantCamera == PackageManager.PERMISSION_GRANTED && grantLocation == PackageManager.PERMISSION_GRANTED) {
                    if (mAntiTheftConfig != null && mAntiTheftConfig.isEnabled()) {
                        if (anti_theft_permissions == 0) {
                            mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
                        } else {
                            mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
                        }
                    } else {
                        mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
                    }
                }
                break;
            // After the theft-protection slider closes, theft protection opens whatever the user
            // chose.
            case 112:
                Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                mContext.startActivity(intent);
                break;
            // A missing contacts grant only shows a toast; privacy settings open either way.
            case 113:
                if (data == null) {
                    return;
                }
                int grantContact = data.getIntExtra(Manifest.permission.READ_CONTACTS, -1);
                if (grantContact != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
                }
                Intent intent1 = new Intent(mContext, PrivacySettingsActivity.class);
                mContext.startActivity(intent1);
                break;
        }
    }

    /**
     * Asks only for permissions that are neither granted nor marked in the PERMISSIONS_STATUS
     * preference store. When nothing remains, or the device is below M, only code 112 continues to
     * theft protection; codes 111 and 113 then do nothing. For example, code 113 with
     * READ_CONTACTS already granted opens no screen.
     */
    private void permissionSlider(int requestcode, String[] _permissions) {
        List<String> permissions_list = new ArrayList<String>();
        for (String AppPermission : _permissions) {
            int r = ActivityCompat.checkSelfPermission(mContext, AppPermission);
            if (r != PackageManager.PERMISSION_GRANTED
                    && !BFUtils.loadBooleanFromPrefStore(mContext, K7Application.PERMISSIONS_STATUS, AppPermission)) {
                permissions_list.add(AppPermission);
            }
        }

        if (!BFUtils.isAtleastM() || permissions_list.size() == 0) {
            if (requestcode == 112) {
                Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                mContext.startActivity(intent);
            }
        } else {
            String[] arr_permissions = permissions_list.toArray(new String[permissions_list.size()]);
            Intent permission = new Intent(this, PermissionSliderActivity.class);
            permission.putExtra("required_permissions", arr_permissions);
            // The same request code returns in onActivityResult, which decides the next screen.
            startActivityForResult(permission, requestcode);
        }
    }

    /**
     * The intent is captured final so that each tap on the status message launches it; a null
     * intent makes the tap do nothing.
     */
    private void setNonSecureMessage(TextView tv, final Intent intent) {
        if (tv != null) {
            tv.setText(R.string.NotSecureMessage);
            tv.setBackgroundResource(R.drawable.dashboard_message_bg_red);
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Shows the red "not secure" style when anti-theft credentials are stored, and the grey
     * affiliate text otherwise. Either way the caller's listener handles the tap.
     */
    private void setTrackerEnableMessage(TextView tv, View.OnClickListener onClickListener) {
        if (tv != null) {
            if (mAntiTheftConfig != null && mAntiTheftConfig.getEmail() != null && mAntiTheftConfig.getPassword() != null) {
                tv.setText(R.string.NotSecureMessage);
                tv.setBackgroundResource(R.drawable.dashboard_message_bg_red);
            } else {
                tv.setText(R.string.TrackerEnableAffiliate);
                tv.setBackgroundResource(R.color.grey);
            }
            tv.setClickable(true);
            tv.setOnClickListener(onClickListener);
        }
    }

    /**
     * Variant that takes a caller-supplied listener instead of building one from an intent.
     */
    private void setNonSecureMessage(TextView tv, final View.OnClickListener onClickListener) {
        if (tv != null) {
            tv.setText(R.string.NotSecureMessage);
            tv.setBackgroundResource(R.drawable.dashboard_message_bg_red);
            tv.setClickable(true);
            tv.setOnClickListener(onClickListener);
        }
    }

    /**
     * A null description leaves the current text unchanged, while an empty string clears it.
     */
    private void setRedAlertDescription(String description) {
        if (mRedAlertDescription != null && description != null) {
            mRedAlertDescription.setText(description);
        }
    }

    /**
     * Sends the task to the background instead of finishing the dashboard, and clears the
     * application's PIN-verified flag.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        ((K7Application) getApplication()).setPinVerified(false);
    }

    /**
     * REORDER_TO_FRONT reuses an existing ScanNowActivity in the task instead of stacking a new
     * one.
     */
    public void onScanNowClicked(View v) {
        if (mRegistrationStatus.isPremiumActivated()) {
            Intent intent = new Intent(mContext, ScanNowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.update_to_premium_message), Toast.LENGTH_SHORT).show();
            showRegistrationChooserActivity();
        }
    }

    private void showRegistrationChooserActivity() {
        Intent intent = new Intent(this, RegistrationChooserActivity.class);
        startActivity(intent);
    }

    public void onTheftProtectionClicked(View v) {
        if (!mRegistrationStatus.isPremiumActivated()) {
            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.update_to_premium_message), Toast.LENGTH_SHORT).show();
            showRegistrationChooserActivity();
        } else {
            // With all tracker permissions granted it routes like the tracker listener in
            // enableAlerts. Otherwise the slider runs with code 112, which ends in theft
            // protection.
            if (anti_theft_permissions == 0) {
                if (mRegistrationStatus.getSubscriptionType() != SubscriptionType.AFFILIATE) {
                    Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                    mContext.startActivity(intent);
                } else {
                    if (mAntiTheftConfig != null && mAntiTheftConfig.getEmail() != null && mAntiTheftConfig.getPassword() != null) {
                        Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                    }
                }
            } else {
                permissionSlider(112, permissions_antitheft);
            }
        }
    }

    public void onMalwareProtectionClicked(View v) {
        if (mRegistrationStatus.isPremiumActivated()) {
            Intent intent = new Intent(mContext, MalwareProtectionActivity.class);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.update_to_premium_message), Toast.LENGTH_SHORT).show();
            showRegistrationChooserActivity();
        }
    }

    /**
     * Without accessibility, the native engine is reset before the settings screen opens. If it
     * was already initialized, the definitions are unloaded and the engine finished before it is
     * reinitialized and reloaded, in that order. With accessibility on, the web protection screen
     * opens directly.
     */
    public void onWebProtectionClicked(View v) {
        try {
            if (mRegistrationStatus.isPremiumActivated()) {
                if (!accessiblitySettings) {
                    if (engineInitialized) {
                        NativeScanner.K7UrlScn_unload_dats();
                        NativeScanner.K7UrlScn_finish();
                        NativeScanner.K7UrlScn_initialize();
                        NativeScanner.K7UrlScn_load_dats(K7Application.getAvdefsDirectory(mContext));
                    } else {
                        engineInitialized = true;
                        NativeScanner.K7UrlScn_initialize();
                        NativeScanner.K7UrlScn_load_dats(K7Application.getAvdefsDirectory(mContext));
                    }
                    Intent intent = new Intent(mContext, WebprotectionSettings.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, WebProtectionActivity.class);
                    mContext.startActivity(intent);
                }
            } else {
                Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.update_to_premium_message), Toast.LENGTH_SHORT).show();
                showRegistrationChooserActivity();
            }
        } catch (InflateException e) {
            Log.i("K7Activity", "InflateException" + e);
        } catch (IllegalStateException e) {
            Log.i("K7Activity", "IllegalStateException" + e);
        }
    }

    /**
     * Backup and restore only shows a not-supported message.
     */
    public void onBackupRestoreClicked(View v) {
        Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.not_supported_in_this_version), Toast.LENGTH_SHORT).show();
    }

    /**
     * Wi-Fi protection is the only tile here that opens without a premium check.
     */
    public void onWifiProtectionClicked(View v) {
        startActivity(new Intent(mContext, WifiWhiteListActivity.class));
    }

    public void onCallSMSBlockingClicked(View v) {
        if (mRegistrationStatus.isPremiumActivated()) {
            handleCallFiltering();
        } else {
            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.update_to_premium_message), Toast.LENGTH_SHORT).show();
            showRegistrationChooserActivity();
        }
    }

    /**
     * Below M, permissions are granted at install, so privacy settings open directly. Otherwise
     * missing call-blocker permissions go through the slider with code 113.
     */
    private void handleCallFiltering() {
        if (!BFUtils.isAtleastM()) {
            Intent intent = new Intent(this, PrivacySettingsActivity.class);
            startActivity(intent);
        } else {
            boolean hasCallPermission = BFUtilCommon.hasRequiredPermission(mContext, call_blocker_permission);

            if (!hasCallPermission) {
                permissionSlider(113, call_blocker_permission);
            } else {
                Intent intent = new Intent(this, PrivacySettingsActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Handles codes 100 to 102 from direct permission requests; slider results arrive in
     * onActivityResult instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQ_CODE:
                if (grantResults.length > 0) {
                    // Only the first permission is examined. When no rationale is to be shown, the
                    // toast points to system settings; otherwise it reports the denial. Either way
                    // privacy settings open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        Toast.makeText(mContext, getString(R.string.go_to_settings), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
                    }

                    Intent intentCall = new Intent(this, PrivacySettingsActivity.class);
                    startActivity(intentCall);
                }
                break;
            case PERMISSION_REQ_CODE_ANTITHEFT:
                Intent intent = new Intent(mContext, TheftProtectionActivity.class);
                mContext.startActivity(intent);
                break;

            case PERMISSION_REQ_CODE_HEADER:
                // Requires the first and third entries of the result array to be granted before
                // updating the theft indicator, using the same rules as case 111 in
                // onActivityResult.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    if (mAntiTheftConfig != null && mAntiTheftConfig.isEnabled()) {
                        if (anti_theft_permissions == 0) {
                            mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_on));
                        } else {
                            mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_disabled));
                        }
                    } else {
                        mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(this, R.drawable.config_indicator_off));
                    }
                }
                break;
        }
    }

    /**
     * Fires when anti-theft registration completes. If tracking is enabled with admin rights, it
     * switches the theft indicator on and reruns enableAlerts. The other indicators are not
     * refreshed.
     */
    BroadcastReceiver broadcastAntiReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAntiTheftConfig != null && mAntiTheftConfig.isEnabled() && mAntiTheftConfig.isAdminRights()) {
                mTheftProtectionIndicator.setImageDrawable(BFUtils.findDrawableById(mContext, R.drawable.config_indicator_on));
                enableAlerts();
            }
        }
    };
}
